/* Stand-in for okhttputils' PostStringBuilder (see OkHttpUtils): the content is the body. */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Posts content as the body (empty when unset), text/plain UTF-8 unless another type is set.
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");
    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        RequestBody body = RequestBody.create(content == null ? "" : content,
                mediaType == null ? TEXT_PLAIN : mediaType);
        return new RequestCall(requestBuilder().post(body).build(), id);
    }
}
