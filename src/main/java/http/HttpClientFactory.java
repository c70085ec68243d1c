package http;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

import okhttp3.Interceptor;

/**
 * The app's one HTTP client (OkHttp through okhttputils) and its request builders: postString()
 * posts a JSON or text body, postForm() a form (or files), formRequest() a body the caller builds.
 */
public class HttpClientFactory {
    private static final HttpClientFactory INSTANCE = new HttpClientFactory();

    public static HttpClientFactory getInstance() {
        return INSTANCE;
    }

    /** Every request of the app goes through the interceptor from now on. */
    public synchronized HttpClientFactory addInterceptor(Interceptor interceptor) {
        OkHttpUtils.initClient(OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .addInterceptor(interceptor).build());
        return this;
    }

    public static GetBuilder get() {
        return OkHttpUtils.get();
    }

    public static PostStringBuilder postString() {
        return OkHttpUtils.postString();
    }

    public static PostFormBuilder postForm() {
        return OkHttpUtils.post();
    }

    public static OtherRequestBuilder formRequest() {
        return new OtherRequestBuilder("POST");
    }

    public static OtherRequestBuilder put() {
        return OkHttpUtils.put();
    }

    public static OtherRequestBuilder delete() {
        return OkHttpUtils.delete();
    }
}
