/*
 * Turns a failed request's State.Error into a single toast. handleStateError logs the error, then
 * chooses by HTTP response code: the two BaseApi codes and 0 give a network-unavailable toast, 200
 * and 400 pass the body status to showStatusToast, and 401 and any other code give a server-error
 * toast. showStatusToast maps each known status to its message, some of which depend on the
 * request type or on useEmailToast. Unknown statuses get a request-type message or a
 * parameter-error toast.
 */
package com.pelnemex.account.utils

import android.content.Context

import com.pelnemex.common.logger.Logger
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State

import res.StringRes

object ErrorToastHelper {

    /**
     * Picks request-specific wording in showStatusToast; OTHER is the default and sends unknown
     * statuses to a network check.
     */
    enum class RequestErrorType {
        LOGIN,
        REGISTER,
        BINDER,
        RESET_PWD,
        /**
         * 默认错误类型
         */
        OTHER
    }

    /**
     * 'openapi 请求错误的处理'
     *
     * @param state 当前请求中错误的实例类型
     * @param requestType 请求来源，注册、登录、绑定
     * @param useEmailToast
     */
    fun handleStateError(
        context: Context,
        state: State.Error,
        requestType: RequestErrorType = RequestErrorType.OTHER,
        useEmailToast: Boolean = true
    ) {
        // Every error is logged with its code, status and message before any toast, whatever
        // branch follows.
        Logger.e("doStateError" + " responseCode = " + state.httpResponseCode + ", status = " + state.status + ", errorMessage = " + state.errorMessage)

        when (state.httpResponseCode) {
            BaseApi.RESPONSE_ERROR_NOT_WX,
            BaseApi.RESPONSE_ERROR_EMPTY,
            0 -> {
                ToastUtil.showSafe(context, StringRes.networkUnavailable)
            }
            // 200 and 400 both defer to the body status, so the same status gives the same toast
            // under either code.
            200 -> {
                showStatusToast(context, state.status, requestType, useEmailToast)
            }
            400 -> {
                showStatusToast(context, state.status, requestType, useEmailToast)
            }
            // 401 shows the same server-error toast as unknown codes; only the log line differs.
            401 -> {
                Logger.e("登录 未授权或授权失效，反馈给后台询问理由！");
                ToastUtil.showSafe(context, StringRes.serverError)
            }
            else -> {
                Logger.e("登录 后台挂了？恭喜你了。");
                // code不存在 或 服务器错误根据实际情况提示
                ToastUtil.showSafe(context, StringRes.serverError)
            }
        }
    }


    /**
     * 根据返回status显示不同的toast提示
     * @param status
     */
    private fun showStatusToast(
        context: Context,
        status: Int,
        requestType: RequestErrorType,
        useEmailToast: Boolean
    ) {
        // Each branch shows exactly one toast, and the groups that share the generic
        // request-failed message also log the status.
        when (status) {
            11203,
            11120 -> {
                Logger.e("登录 请求错误，请稍后再试！status=$status");
                ToastUtil.showSafe(context, StringRes.requestFailed)
                return
            }
            11020 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11020)
                return
            }
            11100 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11100)
                return
            }
            11070 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11070)
                return
            }
            11060 -> {
                // useEmailToast, true by default, picks the email wording of the 11060 message.
                if (useEmailToast) {
                    ToastUtil.showSafe(context, StringRes.errorStatus11060Email)
                } else {
                    ToastUtil.showSafe(context, StringRes.errorStatus11060)
                }
                return
            }
            11050 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11050)
                return
            }
            11040 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11040)
                return
            }
            11080 -> {
                // 11080 has separate wording for login and password reset; every other request
                // type, including REGISTER and BINDER, gets the general 11080 message.
                when (requestType) {
                    RequestErrorType.LOGIN -> ToastUtil.showSafe(context, StringRes.errorStatus11080Login)
                    RequestErrorType.RESET_PWD -> ToastUtil.showSafe(context, StringRes.errorStatus11080ResetPwd)
                    else -> ToastUtil.showSafe(context, StringRes.errorStatus11080)
                }
                return
            }
            11081 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11081)
                return
            }
            11200,
            11201 -> {
                Logger.e("登录 请求错误，请稍后再试！status=$status");
                ToastUtil.showSafe(context, StringRes.requestFailed)
                return
            }
            11002,
            11001 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11001)
                return
            }
            11000,
            11003 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11000)
                return
            }
            11213 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11213)
                return
            }
            11210,
            11211,
            11212,
            11225,
            11226,
            11224,
            11218,
            11217 -> {
                Logger.e("登录 请求错误，请稍后再试！status=$status");
                ToastUtil.showSafe(context, StringRes.requestFailed)
                return
            }
            11214 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11214)
                return
            }
            // 11216 and 11215 show the same messages as 11040 and 11070.
            11216 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11040)
                return
            }
            11215 -> {
                ToastUtil.showSafe(context, StringRes.errorStatus11070)
                return
            }
            else -> {
                // An unlisted status gets the login, register or bind error for those request
                // types; RESET_PWD and OTHER go on to the connectivity check below.
                when (requestType) {
                    RequestErrorType.LOGIN -> ToastUtil.showSafe(context, StringRes.loginError)
                    RequestErrorType.REGISTER -> ToastUtil.showSafe(context, StringRes.registerError)
                    RequestErrorType.BINDER -> ToastUtil.showSafe(context, StringRes.bindError)
                    else -> {
                        // With a connection, the status is appended to the parameter-error text,
                        // e.g. status 12345 shows the message followed by " (status=12345)";
                        // without one, the network-unavailable toast is shown instead.
                        if (NetWorkUtil.isConnectNet(context)) {
                            Logger.e("登录 请求的参数错误，和后台对接不上，请检查！status=$status")
                            ToastUtil.showSafe(
                                context,
                                context.getString(StringRes.requestParamError) + " (status=" + status + ")"
                            )
                        } else {
                            ToastUtil.showSafe(context, StringRes.networkUnavailable)
                        }
                    }
                }
            }
        }
    }
}
