package app.callback

import com.dratalor.commondata.bean.BaseUserInfo

/** Lets the host app refuse a user after the server accepted them: a false answer stops the login. */
object LoginInterceptor {
    var interceptor: ((BaseUserInfo, String) -> Boolean?)? = null
}
