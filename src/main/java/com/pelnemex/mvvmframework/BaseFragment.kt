/*
 * Base fragment that passes its arguments to initArguments in onCreate and calls loadData on the
 * first onResume after each view creation. The loaded flag is set on resume and cleared in
 * onDestroyView, so a fragment whose view is rebuilt loads again, while resuming the same view
 * does not. It also shows or hides the keyboard for an EditText.
 */
package com.pelnemex.mvvmframework

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class BaseFragment : Fragment() {
    private var loaded = false

    /** The activity this fragment is in, or null when it is in none. */
    val hostActivity: FragmentActivity?
        get() = activity

    /**
     * 加载数据，只执行一次
     */
    protected abstract fun loadData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initArguments(arguments)
    }

    open fun initArguments(arguments: Bundle?){
    }

    /**
     * DestroyView 但 Fragment 还在内存中时将 loaded 设为 false
     */
    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        loaded = false
    }

    override fun onResume() {
        super.onResume()
        // The flag is set before loadData runs, so if loadData throws it is not retried on the
        // next resume.
        if (!loaded) {
            loaded = true
            loadData()
        }
    }

    fun showKeyboard(mEditText: EditText) {
        Log.d("TAG1", "openKeyBord")
        val imm =
            mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mEditText.setFocusable(true)
        mEditText.setFocusableInTouchMode(true)
        mEditText.requestFocus()
        mEditText.findFocus()
        imm.showSoftInput(mEditText, 0)
    }

    // 隐藏键盘
    fun hideKeyboard(mEditText: EditText) {
        Log.d("TAG1", "closeKeyBord")
        // Leaves the field non-focusable; showKeyboard turns focusability back on before it can be
        // edited again.
        mEditText.setFocusable(false)
        mEditText.setFocusableInTouchMode(false)
        val imm =
            mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
    }
}
