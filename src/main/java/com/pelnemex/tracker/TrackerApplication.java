/*
 * Holds the process's Application and its context in static fields, reached through a lazily
 * created single instance. applicationOnCreate must run before getContext or getApplication return
 * anything but null; init and applicationOnCreate both return the instance for chaining.
 */
package com.pelnemex.tracker;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class TrackerApplication {
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    private static Application mApplication;

    public static TrackerApplication getInstance(){
        return Instance.INSTANCE;
    }

    /**
     * The holder class defers building the instance until getInstance first runs.
     */
    private static class Instance{
        private static final TrackerApplication INSTANCE = new TrackerApplication();
    }

    public static Context getContext() {
        return mContext;
    }

    public static Application getApplication() {
        return mApplication;
    }

    public TrackerApplication init(String appKey, String userId){

        return this;
    }

    public TrackerApplication applicationOnCreate(Application application){
        mContext = application.getApplicationContext();
        mApplication = application;
        return this;
    }

    private String channelName;
    public String getChannelName(){
        // Callers get an empty string instead of null.
        return channelName==null?"":channelName;
    }
}
