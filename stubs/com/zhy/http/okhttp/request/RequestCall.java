/* Stand-in for okhttputils' RequestCall (see OkHttpUtils). */
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final Request request;
    private final int id;

    public RequestCall(Request request, int id) {
        this.request = request;
        this.id = id;
    }

    public Request getRequest() {
        return request;
    }

    /** Sends the request on this thread. */
    public Response execute() throws IOException {
        return OkHttpUtils.getInstance().newCall(request).execute();
    }

    /** Sends the request in the background; the callback hears of it on the main thread. */
    public void enqueue(Callback<?> callback) {
        OkHttpUtils.getInstance().execute(request, callback, id);
    }
}
