/* Stand-in for the one-key (operator) login SDK behind sytarex.SytaRexApi, which no registry serves: a result with its code. */
package loginlistener;

public interface AuthPageResultListener {
    void onResult(int code, String result);
}
