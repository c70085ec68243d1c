package res;

/** Attributes of the account widgets, by the names the code uses. */
public final class StyleableAttrs {
    public static final int[] TextViewAlign = R.styleable.TextViewAlign;
    public static final int TextViewAlign_justifyAlign = R.styleable.TextViewAlign_justifyAlign;
}
