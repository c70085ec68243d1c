/*
 * Builds the non-VIP payment dialog in the same shape as the VIP launcher. PayDialogBuilder
 * gathers goods id, amount, token, URLs, a WeChat app id and flags through chained setters, and
 * build() wraps the builder in a launcher. show() sets up one PaymentDialogFragment with VIP mode
 * off and the builder as the normal product. The fragment is created with the launcher and reused
 * by every show, and a dismiss listener must be set before show to reach it.
 */
package app.payment.dialog

import androidx.fragment.app.FragmentManager
import app.payment.model.DismissListener
import app.payment.model.PaymentDialogFragment

class PayDialogLauncher private constructor(options: PayDialogBuilder) {
  private var dismissListener: DismissListener? = null
  /**
   * One fragment per launcher, reused by every show call, so the options are applied again to the
   * same instance each time.
   */
  private var dialog: PaymentDialogFragment = PaymentDialogFragment()
  private val options: PayDialogBuilder = options

  fun show(manager: FragmentManager) {
    // A call while the fragment is visible is ignored, so the dialog is not stacked twice from one
    // launcher.
    if (!dialog.isVisible) {
      dialog.setVipMode(false)
      dialog.setNormalProduct(options)
      // The listener is read here, so a setDismissListener call after show only takes effect on
      // the next show.
      dialog.setDismissListener(dismissListener)
      dialog.show(manager, "PayBottomDialog")
    }
  }

  fun setDismissListener(dismissListener: DismissListener?): PayDialogLauncher {
    this.dismissListener = dismissListener
    return this
  }

  /**
   * Properties have private setters; only the chained set methods below can change them, and each
   * returns this.
   */
  class PayDialogBuilder {

    var goodsId: String = ""
      private set
    var quantity: Int = 1
      private set
    var payType: String = ""
      private set
    var extraParams: Map<String, String>? = null
      private set
    var token: String = ""
      private set
    var wechatAppId: String? = null
      private set
    var notifyUrl: String? = null
      private set
    var returnUrl: String? = null
      private set
    var showLoading: Boolean = false
      private set
    var cancelable: Boolean = false
      private set
    var price: String? = null
      private set

    fun setWechatAppId(wechatAppId: String?): PayDialogBuilder {
      this.wechatAppId = wechatAppId
      return this
    }

    fun setGoodsId(goodsId: String): PayDialogBuilder {
      this.goodsId = goodsId
      return this
    }

    fun setNotifyUrl(notifyUrl: String?): PayDialogBuilder {
      this.notifyUrl = notifyUrl
      return this
    }

    fun setReturnUrl(returnUrl: String?): PayDialogBuilder {
      this.returnUrl = returnUrl
      return this
    }

    fun setShowLoading(showLoading: Boolean): PayDialogBuilder {
      this.showLoading = showLoading
      return this
    }

    fun setCancelable(cancelable: Boolean): PayDialogBuilder {
      this.cancelable = cancelable
      return this
    }

    fun setAmount(price: String?): PayDialogBuilder {
      this.price = price
      return this
    }

    fun setToken(token: String): PayDialogBuilder {
      this.token = token
      return this
    }

    /**
     * The launcher keeps a reference to this builder rather than a snapshot, so later setter calls
     * still affect the next show.
     */
    fun build(): PayDialogLauncher {
      return PayDialogLauncher(this)
    }
  }
}
