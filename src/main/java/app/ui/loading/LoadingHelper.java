package app.ui.loading;

public class LoadingHelper {
    /** Told when the user cancels a loading indicator. */
    public interface OnCancelListener {
        void onCancel();
    }
}
