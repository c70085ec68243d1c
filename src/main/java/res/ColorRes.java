package res;

/** Colours of the account screens, by the names the code uses. */
public final class ColorRes {
    public static final int purpleColor = R.color.account_link;
    public static final int hintColor = R.color.account_hint;
    public static final int hintText = R.color.account_hint;
}
