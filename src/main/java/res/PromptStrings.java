package res;

/** Prompts by the names the code uses. */
public final class PromptStrings {
    public static final int payFailed = R.string.payment_pay_failed;
}
