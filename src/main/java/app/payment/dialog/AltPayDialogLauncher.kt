/*
 * Builds a VIP-mode payment dialog. AltPayDialogBuilder collects product and payment options
 * through chained setters, and build() hands the builder itself to the private constructor. show()
 * then passes it to a PaymentDialogFragment with VIP mode on. The launcher keeps one fragment for
 * its whole life, so repeated show calls reuse it, and a dismiss listener set before show is
 * handed over when show runs.
 */
package app.payment.dialog

import androidx.fragment.app.FragmentManager
import app.payment.model.DismissListener
import app.payment.model.PaymentDialogFragment

class AltPayDialogLauncher private constructor(options: AltPayDialogBuilder) {
  private var dismissListener: DismissListener? = null
  /**
   * Created once per launcher; every show call configures and shows this same instance rather than
   * a new fragment.
   */
  private var dialog: PaymentDialogFragment = PaymentDialogFragment()
  private val options: AltPayDialogBuilder = options

  fun show(
    manager: FragmentManager,
  ) {
    // While the fragment is visible, a further show call does nothing, so this launcher never
    // shows it twice at once.
    if (!dialog.isVisible) {
      dialog.setVipMode(true)
      dialog.setVipProduct(options)
      // Read at show time; a later setDismissListener applies only to the next show.
      dialog.setDismissListener(dismissListener)
      dialog.show(manager, "PayBottomDialog")
    }
  }

  fun setDismissListener(dismissListener: DismissListener?): AltPayDialogLauncher {
    this.dismissListener = dismissListener
    return this
  }

  /**
   * Fields can be read from outside but written only through the setters, each of which returns
   * this for chaining.
   */
  class AltPayDialogBuilder {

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
    var returnUrl: String? = null
      private set
    var showLoading: Boolean = false
      private set
    var notifyUrl: String? = null
      private set
    var dismissible: Boolean = false
      private set
    var cancelable: Boolean = false
      private set
    var isOptionTwoHidden: Boolean = false
      private set
    var price: String? = null
      private set

    fun setGoodsId(goodsId: String): AltPayDialogBuilder {
      this.goodsId = goodsId
      return this
    }

    fun setShowLoading(showLoading: Boolean): AltPayDialogBuilder {
      this.showLoading = showLoading
      return this
    }

    fun setCancelable(cancelable: Boolean): AltPayDialogBuilder {
      this.cancelable = cancelable
      return this
    }

    fun setNotifyUrl(notifyUrl: String?): AltPayDialogBuilder {
      this.notifyUrl = notifyUrl
      return this
    }

    fun setAmount(price: String?): AltPayDialogBuilder {
      this.price = price
      return this
    }

    fun setToken(token: String): AltPayDialogBuilder {
      this.token = token
      return this
    }

    /**
     * The launcher stores this same builder object, not a copy, so setter calls made after build
     * still change what show passes to the fragment.
     */
    fun build(): AltPayDialogLauncher {
      return AltPayDialogLauncher(this)
    }
  }
}
