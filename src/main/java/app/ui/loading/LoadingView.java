package app.ui.loading;

import androidx.annotation.NonNull;

/** A loading indicator that a screen shows while it waits. */
public interface LoadingView {
    void setProgressText(@NonNull String msg);

    void showLoading();

    boolean isLoading();

    void hideLoading();

    void setDismissible(boolean dismissible);
}
