package hint.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dratalor.account.main.databinding.WxaccountFragmentDialogBinding
import res.Styles

class ConfirmDialog : BottomSheetDialogFragment() {

    companion object {
        // Texts survive dialog re-creation, restored in onCreateDialog when it restores a dialog
        private var pendingContent = ""
        private var pendingContentPrefix = ""
        private var pendingCancelText = ""
        private var pendingConfirmText = ""
        private var pendingTitle = ""

        /**
         * The pending texts are shared by all instances, so a new dialog starts from empty texts
         * here.
         */
        fun create(): ConfirmDialog {
            // 清空
            pendingTitle = ""
            pendingContentPrefix = ""
            pendingContent = ""
            pendingCancelText = ""
            pendingConfirmText = ""
            return ConfirmDialog()
        }
    }

    private lateinit var viewBinding: WxaccountFragmentDialogBinding
    private var dismissListener: (() -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null
    private var confirmListener: (() -> Unit)? = null
    private var title: String = ""
    private var contentPrefix: String = ""
    private var content: String = ""
    private var cancelText: String = ""
    private var confirmText: String = ""


    /**
     * The cancel listener runs before the dismiss, and the dismiss then calls dismissListener
     * through onDismiss.
     */
    private fun onCancelClicked(view: View) {
        cancelListener?.invoke()
        dismissAllowingStateLoss()
    }

    /**
     * Same order as cancel: confirmListener first, then dismissListener via onDismiss.
     */
    private fun onConfirmClicked(view: View) {
        confirmListener?.invoke()
        dismissAllowingStateLoss()
    }

    private fun initView() {
        viewBinding.tvCancel.setOnClickListener(this::onCancelClicked)
        viewBinding.tvConfirm.setOnClickListener(this::onConfirmClicked)

        if (title.isNotEmpty()) {
            viewBinding.tvTitle.text = title
        }

        // An empty prefix sets the view to GONE, so it takes no space. For example, "" hides it,
        // while "Note:" shows it ahead of the content.
        viewBinding.tvContentPrefix.isVisible = contentPrefix.isNotEmpty()
        viewBinding.tvContentPrefix.text = contentPrefix

        // Empty content, title or button text keeps the text from the layout.
        if (content.isNotEmpty()) {
            viewBinding.tvContent.text = content
        }

        if (cancelText.isNotEmpty()) {
            viewBinding.tvCancel.text = cancelText
        }
        if (confirmText.isNotEmpty()) {
            viewBinding.tvConfirm.text = confirmText
        }
    }


    /**
     * Each setter writes the field and its pending copy. When the dialog is re-created,
     * onCreateDialog overwrites the fields from the pending copies, so a value set only on the
     * field would be lost there.
     */
    fun setContentPrefix(text: String): ConfirmDialog {
        this.contentPrefix = text
        pendingContentPrefix = text
        return this
    }

    fun setContent(text: String): ConfirmDialog {
        this.content = text
        pendingContent = text
        return this
    }

    fun setConfirmText(text: String): ConfirmDialog {
        this.confirmText = text
        pendingConfirmText = text
        return this
    }

    fun setTitle(text: String): ConfirmDialog {
        this.title = text
        pendingTitle = text
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This step runs before onCreateView, so initView reads the copied texts. With no context,
        // nothing is copied and the default dialog is returned. A dialog shown for the first time
        // keeps its own texts, since another dialog may have been set up after it.
        context ?: return super.onCreateDialog(savedInstanceState)
        if (savedInstanceState != null) {
            title = pendingTitle
            contentPrefix = pendingContentPrefix
            content = pendingContent
            cancelText = pendingCancelText
            confirmText = pendingConfirmText
        }
        // The dialog is shown as a centred AppCompatDialog in the shared dialog theme, not as a
        // bottom sheet.
        val dialog = AppCompatDialog(requireContext(), Styles.dialogTheme)
        dialog.window?.attributes?.gravity = Gravity.CENTER
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = WxaccountFragmentDialogBinding.inflate(inflater)
        initView()
        return viewBinding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke()
    }

    fun setDismissListener(dismissListener: () -> Unit): ConfirmDialog {
        this.dismissListener = dismissListener
        return this
    }

    fun setConfirmListener(confirmListener: () -> Unit): ConfirmDialog {
        this.confirmListener = confirmListener
        return this
    }


}
