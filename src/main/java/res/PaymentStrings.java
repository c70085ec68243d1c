package res;

/** The payment results' strings by the names the code uses. */
public final class PaymentStrings {
    public static final int sdk_paying_failure = R.string.payment_sdk_paying_failure;
    public static final int product_list_empty = R.string.payment_product_list_empty;
    public static final int no_the_product = R.string.payment_no_the_product;
}
