/*
 * A Dialog that implements LoadingView with a bound layout holding a text line, a progress bar, a
 * percentage label and a cancel button. It is built non-cancelable. The cancel button dismisses it
 * and then notifies the listener. setLoadingInfo picks which parts are visible and hides the
 * percentage label, which setProgressText shows again while the dialog is visible.
 */
package app.ui.loading;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.pelnemex.mvvmframework.Themes;
import com.pelnemex.mvvmframework.databinding.MvvmLoadingDialogBinding;

import org.jetbrains.annotations.NotNull;

public class LoadingDialog extends Dialog implements LoadingView{

    private LoadingHelper.OnCancelListener cancelListener;
    private MvvmLoadingDialogBinding binding;

    public LoadingDialog(Context context) {
        this(context, Themes.loadingDialog);
    }

    /**
     * Dismisses first, so the listener runs with the dialog already closed.
     */
    private void onCancelClicked(View v) {
        dismiss();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public void setProgressText(@NonNull String msg) {
       // Ignored while the dialog is hidden; for example, "42" is shown as "42%".
       if (!isShowing())return;
            binding.tvContent.setVisibility(View.VISIBLE);
            binding.tvContent.setText(msg+"%");
    }

    public void setLoadingInfo(String text, boolean showProgress,
                               boolean showCancel) {
        // Null or empty text hides the line instead of leaving an empty gap.
        binding.tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        binding.tv.setText(text);
        binding.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        binding.tvCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        // The percentage stays hidden until the next setProgressText call.
        binding.tvContent.setVisibility(View.GONE);
    }



    private LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        binding = MvvmLoadingDialogBinding.inflate(LayoutInflater.from(context));
        setContentView(binding.getRoot());
        // Back presses and outside touches are both blocked at first; only the cancel button
        // closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        binding.tvCancel.setOnClickListener(this::onCancelClicked);
    }

    @Override
    public void showLoading() {
        show();
    }

    @Override
    public boolean isLoading() {
        return isShowing();
    }

    @Override
    public void hideLoading() {
        dismiss();
    }

    @Override
    public void setDismissible(boolean dismissible) {
        // Affects only back-key cancelling; outside touches stay disabled, and a back-key cancel
        // does not call cancelListener.
        setCancelable(dismissible);
    }

    public void setCancelListener(@NotNull LoadingHelper.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
