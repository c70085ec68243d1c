/*
 * Extension helpers for login input fields. They toggle password masking, detect a Google
 * keyboard, mask emails and phone numbers for display, and wire submit, clear and
 * both-fields-filled callbacks onto views.
 */
package com.dratalor.accountui.util

import android.content.Context
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.View
import android.widget.EditText
import com.pelnemex.plugin.asm.privacy.AsmPrivacyHookHelper

/**
 *<pre>
 * desc  :输入框的工具类。
 * </pre>
 */
fun EditText.maskPassword() {
    transformationMethod = PasswordTransformationMethod.getInstance()
    // Places the cursor at the end of the text after the transformation changes.
    setSelection(text.length)
}

fun isGoogleInputMethod(context: Context): Boolean {
    // Reads the current default keyboard's id from secure settings.
    val curInputMethodId = AsmPrivacyHookHelper.getSecureString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    //com.google.android.inputmethod.korean/com.google.android.apps.inputmethod.korean.delight.DelightIME
    return try {
        // A null id compares as not true, so it yields false.
        curInputMethodId?.contains("com.google.android.inputmethod.") == true
    }catch (e: Exception){
        false
    }
}
/**
 * 编辑框输入的密码。是否是可见的明文。
 */
fun EditText.isPasswordRevealed(): Boolean{
    // Only HideReturnsTransformationMethod counts as revealed; a password transformation or none
    // returns false.
    return transformationMethod != null && transformationMethod is HideReturnsTransformationMethod
}
/**
 * 显示密码明文。
 */
fun EditText.revealPassword(){
    transformationMethod = HideReturnsTransformationMethod.getInstance()
    setSelection(text.length)
}

/**
 * 邮箱 4 位中间 4 个字符完全使用“*”代替。
 */
fun maskEmail(email: String): String {
    val account = email.split("@")[0]
    if (account.length <= 4) return email
    val start = (account.length - 4) / 2
    val end = start + 4
    return email.replaceRange(start, end, "****")
}
/**
 * 中国手机号
 */
fun maskPhone(phone: String): String {
    // Input shorter than 11 characters is returned unchanged. Otherwise characters 3 to 6 are
    // hidden, so 13812345678 becomes 138****5678.
    if (phone.length < 11) return phone
    return phone.replaceRange(3, 7, "****")
}

fun EditText.setOnSubmitListener(invoker : () -> Unit){
    setOnEditorActionListener { _, actionId, event ->
        if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && KeyEvent.KEYCODE_ENTER == event.keyCode)){
            invoker.invoke()
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return@setOnEditorActionListener false
    }
}

/**
 * A tap on this view empties the field.
 */
fun View.bindClearAction(editText: EditText) {
    setOnClickListener { editText.setText("") }
}

/**
 * Tells onChange whether both fields hold text: once now, and again on each change to either.
 */
fun EditText.watchInputs(other: EditText, onChange: (Boolean) -> Unit) {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Reads both fields directly rather than s, so one watcher serves either field.
            onChange(text.isNotEmpty() && other.text.isNotEmpty())
        }
    }
    // The same watcher instance is attached to both fields.
    addTextChangedListener(watcher)
    other.addTextChangedListener(watcher)
    watcher.afterTextChanged(null)
}
