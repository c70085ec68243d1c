package com.pelnemex.mvvmframework;

import com.pelnemex.lightpdf.R;

/** The framework's themes, by the names its classes use. */
public final class Themes {
    public static final int loadingDialog = R.style.LoadingDialog;
}
