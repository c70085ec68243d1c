package callback;

import com.zhy.http.okhttp.callback.Callback;

/** The callback of the app's HTTP requests: it parses the response, then hears the outcome on the main thread. */
public abstract class RequestCallback<T> extends Callback<T> {
}
