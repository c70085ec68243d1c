package res;

/** Colours of the account screens, by the names the code uses. */
public final class ColorRes {
    public static final int purpleColor = R.color.account_link;
}
