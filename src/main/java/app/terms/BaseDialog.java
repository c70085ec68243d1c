package app.terms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's plain dialogs: the subclass makes the content view, then prepares it, and the
 * window takes the given share of the screen's width.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {
    private float widthScale;

    public BaseDialog(Context context) {
        super(context);
    }

    public abstract View createContentView();

    public abstract void prepareView();

    @SuppressWarnings("unchecked")
    public T setWidthScale(float widthScale) {
        this.widthScale = widthScale;
        return (T) this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());
        prepareView();
        if (widthScale > 0) {
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale);
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
