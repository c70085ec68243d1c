/*
 * Turns raw OkHttp responses into typed data for API classes that supply a host, headers, default
 * parameters and optional body hooks. Response parsing goes through parseResponse: the body is
 * read once and passed through an optional hook. A Boolean target only checks the JSON status. Any
 * other type is decoded by Gson into an ApiResponse envelope of that type, then checked with
 * ErrorDispatcher and the status. LiveDataCallback connects this to the Callback flow, posting
 * parsed data and a State to two LiveData objects, with every failure turned into State.error.
 */
package com.zhy.http.okhttp.api

import androidx.annotation.WorkerThread
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.zhy.http.okhttp.callback.Callback
import com.zhy.http.okhttp.model.ApiResponse
import com.zhy.http.okhttp.model.State
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

abstract class BaseApi {

    /**
     * 域名
     */
    abstract fun getHostUrl(): String

    /**
     * 请求Header
     */
    open fun getHeader(): MutableMap<String, String> {
        return mutableMapOf()
    }

    /**
     * 默认的请求参数
     */
    open fun getDefaultParams(): MutableMap<String, String> {
        return mutableMapOf()
    }

    /**
     * 请求前的处理
     */
    open fun handleRequest(url: String, method: String, body: String?): String? {
        // The returned string, not the argument, becomes the request body.
        return body
    }

    /**
     * json字符串处理
     */
    open fun handleResponse(response: Response?, body: String?): String? {
        // A null return is ignored by parseResponse, which then keeps the original body, so
        // returning null means "leave unchanged".
        return body
    }

    /**
     * Default parameters go in first so caller values win on the same key, e.g. defaults {"v":"1"}
     * plus params {"v":"2"} gives "2".
     */
    protected fun combineParams(params: Map<String, String>?): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        map.putAll(getDefaultParams())
        if (params != null) {
            map.putAll(params)
        }
        return map
    }

    companion object {
        // Response自定义错误码
        const val RESPONSE_ERROR_EMPTY = -1
        const val RESPONSE_ERROR_NOT_WX = -2
        const val DEFAULT_STATUS_CODE = 0

        /**
         * 解析真实数据
         */
        fun <T> parseResponse(
            response: Response?, type: Type,
            handleResponse: ((response: Response?, body: String?) -> String?)?
        ): T {
            var body: String?
            try {
                // OkHttp's body string() consumes the stream, so the body is read exactly once
                // here and only the local copy is used afterwards.
                body = response?.body?.string()
                handleResponse?.let {
                    val handledBody = it.invoke(response, body)
                    if (handledBody != null) {
                        body = handledBody
                    }
                }
            } catch (e: OutOfMemoryError) {
                throw WXNetworkException(
                    -65280, DEFAULT_STATUS_CODE,
                    "response error:${e.message}", response
                )
            }
            if (body.isNullOrEmpty()) {
                throw WXNetworkException(
                    -65280, DEFAULT_STATUS_CODE,
                    "parse response body is null or empty", response
                )
            }
            // Boolean targets skip the envelope: only the JSON "status" field matters, 200 yields
            // true and any other value throws -65281 carrying that status and the message.
            if (type.toString() == "class java.lang.Boolean") {
                val json = JSONObject(body)
                val status = json.getInt("status")
                val message = json.optString("message")
                return if (status != 200) {
                    throw WXNetworkException(
                        -65281, status, message,
                        response
                    )
                } else {
                    return true as T
                }
            }
            // The envelope type is built at runtime, so a target of String is decoded as
            // ApiResponse<String>.
            val data = Gson().fromJson<ApiResponse<T>>(
                body,
                createParameterizedType(
                    ApiResponse::class.java,
                    type
                )
            )
            val status = data.status
            val message = data.message
            // 响应被拦截时抛出异常
            val tokenError = ErrorDispatcher.handleError(status, message)
            if (tokenError) {
                throw WXNetworkException(
                    -65282,
                    DEFAULT_STATUS_CODE, "response is intercept"
                )
            }
            if (type == Void.TYPE || type == Void::class.java) {
                return null as T
            }
            // A 200 status with a missing data field is still a failure and is reported with
            // -65280 and the server status.
            if (status == 200) {
                val realData: T = data.data
                    ?: throw WXNetworkException(
                        -65280, status,
                        message, response
                    )
                return realData
            } else {
                throw WXNetworkException(
                    -65281, status, message,
                    response
                )
            }

        }

        /**
         * 生成Type类型便于Gson进行反序列化解析
         */
        private fun createParameterizedType(
            rawType: Class<*>,
            vararg typeArguments: Type
        ) = object : ParameterizedType {
            override fun getActualTypeArguments(): Array<out Type> {
                return typeArguments
            }

            override fun getOwnerType(): Type? {
                return null
            }

            override fun getRawType(): Type {
                return rawType
            }
        }
    }

    /**
     * 异步请求回调
     */
    class LiveDataCallback<T>(
        private val liveData: MutableLiveData<T>,
        private val state: MutableLiveData<State>,
        private val type: Type,
        private val handle: ((response: Response?, body: String?) -> String?)
    ) : Callback<T>() {
        /**
         * The error code picked depends on the exception: -65280 keeps its own code, other
         * WXNetworkExceptions prefer the HTTP code when a response is attached, and any other
         * exception maps to RESPONSE_ERROR_NOT_WX.
         */
        override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
            if (e == null) {
                state.postValue(
                    State.error(
                        RESPONSE_ERROR_EMPTY,
                        DEFAULT_STATUS_CODE, "net except is null"
                    )
                )
                return
            }
            if (e is WXNetworkException) {
                if (e.errorCode == -65280) {
                    state.postValue(State.error(e.errorCode, e.status, e.errorMsg))
                } else {
                    val response = e.response
                    val code = response?.code ?: e.errorCode
                    state.postValue(State.error(code, e.status, e.errorMsg))
                }
            } else {
                state.postValue(
                    State.error(
                        RESPONSE_ERROR_NOT_WX,
                        DEFAULT_STATUS_CODE,
                        "may be parse error! message:${e.message}"
                    )
                )
            }
        }

        /**
         * Accepting every response sends non-2xx replies to parseNetworkResponse as well, where
         * the body's status decides success.
         */
        override fun validateReponse(response: Response?, id: Int): Boolean {
            // 直接返回true，由parseNetworkResponse()解析响应
            return true
        }

        override fun parseNetworkResponse(response: Response?, id: Int): T {
            return parseResponse(response, type, handle)
        }

        /**
         * The data is posted before the success state; postValue allows both calls from a
         * background thread.
         */
        override fun onResponse(data: T, id: Int) {
            liveData.postValue(data)
            state.postValue(State.success())
        }

    }

}
