/*
 * Builds phone-binding lambdas: one forwards the bind params to the view model, the other shows a
 * bind-state toast.
 */
package com.dratalor.accountui.util

import androidx.fragment.app.FragmentActivity
import com.pelnemex.common.util.ToastUtil
import res.StringRes
import account.viewmodel.BindAccountViewModel

/**
 * The view model is resolved only when the lambda runs, and the string argument is ignored.
 */
fun phoneBindParamsCallback(
    userId: String,
    token: String,
    oneKeyBindViewModel: Lazy<BindAccountViewModel>,
): (String, Map<String, String>) -> Unit = { _, params ->
    oneKeyBindViewModel.value.bindPhoneOneKey(
        userId, token, params, false
    )
}

fun stateObserverAction(activity: FragmentActivity): () -> Unit = {
    ToastUtil.showSafe(
        activity, StringRes.bindStateTip
    )
}
