/*
 * Stand-in for okhttputils' OtherRequestBuilder (see OkHttpUtils): a request of any method, with a
 * body or string content (sent as text/plain).
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Prefers the given body, then content as text; with neither, DELETE and HEAD send none and other
 * methods an empty body.
 */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");
    private final String method;
    private RequestBody requestBody;
    private String content;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    public OtherRequestBuilder requestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public OtherRequestBuilder requestBody(String content) {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build() {
        RequestBody body = requestBody;
        if (body == null && content != null) body = RequestBody.create(content, TEXT_PLAIN);
        if (body == null && !"DELETE".equals(method) && !"HEAD".equals(method)) body = RequestBody.create(new byte[0]);
        return new RequestCall(requestBuilder().method(method, body).build(), id);
    }
}
