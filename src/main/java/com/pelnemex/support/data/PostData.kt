package com.pelnemex.support.data

import android.content.Context
import android.os.Build
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.business.api.AppConfig

/** The form fields the support server's endpoints take. */
object PostData {

    /** A feedback: the contact address, the text, whether it is anonymous, and the app and device it comes from. */
    fun getFeedbackData(
        context: Context, contact: String, comment: String, isAnonymous: Boolean
    ): MutableMap<String, String> {
        return mutableMapOf(
            "email" to contact,
            "content" to comment,
            "is_anonymous" to if (isAnonymous) "1" else "0",
            "product_id" to AppConfig.meta().proId,
            "app_version" to DeviceUtil.getVersionName(context),
            "os_version" to Build.VERSION.RELEASE
        )
    }
}
