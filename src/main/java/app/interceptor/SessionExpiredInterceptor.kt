/*
 * An OkHttp interceptor that lets each request proceed and then inspects the response. On HTTP 401
 * it clears the locally stored login and VIP data and shows a session-expired toast. The response
 * itself goes back to the caller unchanged, and nothing is retried.
 */
package app.interceptor

import android.content.Context
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.util.ToastUtil
import com.dratalor.commondata.LoginDataManager
import com.dratalor.commondata.VipDataManager
import okhttp3.Interceptor
import okhttp3.Response
import res.StringRes

/**
 * 监听 401 登录过期，清除登录与VIP本地数据。
 */
class SessionExpiredInterceptor(private val context: Context) : Interceptor {

    companion object {
        private const val TAG = "SessionExpiredInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The check runs after proceed, so it reacts only to a real server response and never
        // blocks the outgoing request.
        val response = chain.proceed(originalRequest)
        
        // 检查是否为 401 未授权响应（登录过期）
        if (response.code == 401) {
            Logger.d(TAG, "response code 401.The token may have expired. url=${originalRequest.url}")
            // 清除登录和VIP数据
            LoginDataManager.clearDataInfo()
            VipDataManager.clearDataInfo()
            // 显示 Toast 提示
            ToastUtil.showSafe(context, StringRes.sessionExpired)
        }
        return response
    }
}
