package app.ui.loading;

public class LoadingHelper {
    /**
     * Closes the loading indicator of a payment before its result is checked. The payment flows
     * here show none of their own (each SDK closes its own), so there is nothing to close.
     */
    public static void dismiss() {
    }

    /** Told when the user cancels a loading indicator. */
    public interface OnCancelListener {
        void onCancel();
    }
}
