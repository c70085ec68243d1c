/*
 * Stand-in for okhttputils (com.zhy:okhttputils), which no registry serves: only the members the app
 * calls, handing on to OkHttp 4. Callbacks are delivered on the main thread, as the library does.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the shared OkHttpClient for every RequestCall, which sends through getInstance(); execute
 * checks cancellation, then validateReponse, then parses on OkHttp's thread, and posts only
 * onError or onResponse to the main thread.
 */
public class OkHttpUtils {
    private static volatile OkHttpUtils instance;
    private OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils(OkHttpClient client) {
        this.client = client == null ? new OkHttpClient() : client;
    }

    public static OkHttpUtils initClient(OkHttpClient client) {
        synchronized (OkHttpUtils.class) {
            // Each call replaces the shared instance, unlike okhttputils, which keeps the first
            // one made.
            instance = new OkHttpUtils(client);
        }
        return instance;
    }

    public static OkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) instance = new OkHttpUtils(null);
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder("PUT");
    }

    public static OtherRequestBuilder delete() {
        return new OtherRequestBuilder("DELETE");
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }

    /** Runs the call on OkHttp's threads and hands the outcome to the callback on the main thread. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(Request request, Callback callback, int id) {
        final Callback cb = callback == null ? Callback.CALLBACK_DEFAULT : callback;
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> cb.onError(call, e, id));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        Exception e = new IOException("Canceled!");
                        mainHandler.post(() -> cb.onError(call, e, id));
                        return;
                    }
                    if (!cb.validateReponse(response, id)) {
                        Exception e = new IOException("request failed , reponse's code is : " + response.code());
                        mainHandler.post(() -> cb.onError(call, e, id));
                        return;
                    }
                    Object result = cb.parseNetworkResponse(response, id);
                    mainHandler.post(() -> cb.onResponse(result, id));
                } catch (Exception e) {
                    mainHandler.post(() -> cb.onError(call, e, id));
                } finally {
                    if (response.body() != null) response.body().close();
                }
            }
        });
    }
}
