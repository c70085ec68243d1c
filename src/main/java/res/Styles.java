package res;

/** Styles by the names the code uses. */
public final class Styles {
    public static final int dialogTheme = R.style.DialogTheme;
}
