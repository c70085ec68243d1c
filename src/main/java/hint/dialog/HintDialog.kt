/*
 * Shows a centered dialog with a title, a close icon and two action texts, where each action runs
 * an optional callback and then dismisses. create clears the shared pending texts, setTitle writes
 * both the field and its pending copy, and onCreateDialog copies the pending texts into the fields
 * before onCreateView builds the view from them. Callbacks are kept only on the instance.
 */
package hint.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dratalor.account.main.databinding.WxaccountFragmentDialogBindBinding
import res.Styles

class HintDialog : BottomSheetDialogFragment() {

    companion object {
        // Texts survive dialog re-creation, restored in onCreateDialog
        private var pendingKnowText = ""
        /**
         * Only create writes this and pendingKnowText, so both stay empty and tvKnow and tvHow
         * keep their layout texts.
         */
        private var pendingHowText = ""
        private var pendingTitle = ""

        /**
         * Resets every pending text so values from an earlier dialog do not carry into this one;
         * call it before the setters.
         */
        fun create(): HintDialog {
            pendingTitle = ""
            pendingKnowText = ""
            pendingHowText = ""
            return HintDialog()
        }
    }

    private lateinit var viewBinding: WxaccountFragmentDialogBindBinding
    private var dismissListener: (() -> Unit)? = null
    private var knowListener: (() -> Unit)? = null
    private var howListener: (() -> Unit)? = null
    private var title = ""

    private var knowText = ""

    private var howText = ""

    private fun onKnowClicked(view: View) {
        knowListener?.invoke()
        // dismissAllowingStateLoss still dismisses after the host's state has been saved.
        dismissAllowingStateLoss()
    }

    private fun onHowClicked(view: View) {
        howListener?.invoke()
        dismissAllowingStateLoss()
    }

    private fun onCloseClicked(view: View) {
        dismissAllowingStateLoss()
    }

    private fun initView() {
        viewBinding.ivClose.setOnClickListener(this::onCloseClicked)
        viewBinding.tvKnow.setOnClickListener(this::onKnowClicked)
        viewBinding.tvHow.setOnClickListener(this::onHowClicked)

        // An empty text leaves the layout's own text in place.
        if (title.isNotEmpty()) {
            viewBinding.tvTitle.text = title
        }

        if (knowText.isNotEmpty()) {
            viewBinding.tvKnow.text = knowText
        }

        if (howText.isNotEmpty()) {
            viewBinding.tvHow.text = howText
        }
    }

    fun setTitle(text: String): HintDialog {
        this.title = text
        pendingTitle = text
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context ?: return super.onCreateDialog(savedInstanceState)
        // These copies run on every creation, not only on restore, because the companion is
        // shared: a HintDialog created after setTitle but before this one is shown leaves this
        // title empty.
        title = pendingTitle
        knowText = pendingKnowText
        howText = pendingHowText
        val dialog = AppCompatDialog(requireContext(), Styles.dialogTheme)
        dialog.window?.attributes?.gravity = Gravity.CENTER
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = WxaccountFragmentDialogBindBinding.inflate(inflater)
        initView()
        return viewBinding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after every dismissal, including after the close icon and both action callbacks.
        dismissListener?.invoke()
    }

    fun setDismissListener(dismissListener: () -> Unit): HintDialog {
        this.dismissListener = dismissListener
        return this
    }

    fun setKnowListener(knowListener: () -> Unit): HintDialog {
        this.knowListener = knowListener
        return this
    }

    fun setHowListener(howListener: () -> Unit): HintDialog {
        this.howListener = howListener
        return this
    }
}
