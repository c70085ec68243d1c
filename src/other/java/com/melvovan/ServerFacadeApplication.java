/*
 * Holds process-wide client settings as one lazily created instance, and prepares the request data
 * and user agent that server calls rely on. applicationOnCreate must run before init, because init
 * reads the stored context to get the device id, version name and screen resolution. init packs
 * these into a PostData.AppBean and passes it to PostData.initData. The setters return this so
 * that calls can be chained.
 */
package com.melvovan;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.pelnemex.common.DeviceUtil;
import com.pelnemex.common.function.DeviceInfoUtil;
import com.melvovan.client.data.PostData;
import com.melvovan.client.facade.AppNameMap;
import com.zhy.http.okhttp.request.RequestCall;

public class ServerFacadeApplication {

    /**
     * These fields are static, so they are shared by everything in the process; mLogoResource is
     * per instance, which here means the single instance.
     */
    private static Application mApplication;
    protected static Context mContext;
    private static String mAppName;
    private static String mCacheDir;
    private int mLogoResource;

    /**
     * The holder class is only initialized on the first getInstance call, and class initialization
     * runs once, so exactly one instance is ever built.
     */
    private static class Instance {

        public static final ServerFacadeApplication INSTANCE = new ServerFacadeApplication();

    }

    public static ServerFacadeApplication getInstance() {
        return ServerFacadeApplication.Instance.INSTANCE;
    }

    public static Context getContext() {
        return mContext;
    }

    public static Application getApplication() {
        return mApplication;
    }

    /**
     * Until this runs, getContext and getApplication return null, and init would pass a null
     * context to the device helpers.
     */
    public ServerFacadeApplication applicationOnCreate(Application application) {
        mContext = application.getApplicationContext();
        mApplication = application;

        return this;
    }

    /**
     * @param appID  Server中app id
     * @param appKey Server中app key
     */
    public ServerFacadeApplication init(String appID, String appKey, String appChannel) {
        // Same as the four-argument form, with useNewDeviceId set to false.
        return init(appID, appKey, appChannel, false);
    }

    /**
     * @param appID  Server中app id
     * @param appKey Server中app key
     */
    public ServerFacadeApplication init(String appID, String appKey, String appChannel, boolean useNewDeviceId) {
        String deviceId;
        //获取设备标识
        if (useNewDeviceId) {
            deviceId = DeviceUtil.getNewDeviceId(mContext);
        } else {
            deviceId = DeviceUtil.getDeviceId(mContext);
        }
        String appVersion = DeviceInfoUtil.getVersionName(mContext);
        String deviceResolution = DeviceInfoUtil.getDeviceResolution(mContext);

        PostData.AppBean bean = new PostData.AppBean(deviceId, appID, appKey, appVersion, appChannel, deviceResolution);
        PostData.initData(bean);

        // With appID "54" and version name V, this gives "AndroidCommLib 1.0.0 (Android Airmore V;
        // Android <release>; <brand>/<model>)". An id missing from AppNameMap puts the text "null"
        // in place of the name.
        String userAgent = "AndroidCommLib 1.0.0 (" + AppNameMap.getAppName(appID) + " " + appVersion
                + "; Android " + Build.VERSION.RELEASE + "; " + Build.BRAND + "/" + Build.MODEL + ")";
        RequestCall.resetUserAgent(userAgent);

        return this;
    }

    public String getAppName() {
        return mAppName;
    }

    public ServerFacadeApplication setAppName(String appName) {
        mAppName = appName;
        return this;
    }

    public String getCacheDir() {
        return mCacheDir;
    }

    public ServerFacadeApplication setCacheDir(String cacheDir) {
        mCacheDir = cacheDir;
        return this;
    }

    public int getLogoResource() {
        return mLogoResource;
    }

    public ServerFacadeApplication setLogoResource(int logoResource) {
        mLogoResource = logoResource;
        return this;
    }

    /**
     * Changes the channel on the bean already registered with PostData. When no bean is present,
     * for example before init, the call does nothing.
     */
    public ServerFacadeApplication setAppChannel(String appChannel) {
        PostData.AppBean bean = PostData.getAppBean();
        if (bean != null) {
            bean.appChannel = appChannel;
        }
        return this;
    }
}
