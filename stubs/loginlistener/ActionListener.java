/* Stand-in for the one-key (operator) login SDK: what the user does on the auth page. */
package loginlistener;

public interface ActionListener {
    void onAction(int type, int code, String message);
}
