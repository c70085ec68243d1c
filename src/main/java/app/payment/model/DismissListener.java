/*
 * Callback that PaymentDialogFragment invokes from its onDismiss while a listener is set.
 */
package app.payment.model;

public interface DismissListener {
    void dismiss();
}
