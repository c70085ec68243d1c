package com.zhy.http.okhttp.api

import androidx.annotation.WorkerThread
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.zhy.http.okhttp.model.ApiResponse
import com.zhy.http.okhttp.model.CommonPage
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

/**
 * Every URL is getHostUrl() plus apiPath by plain concatenation, so no slash is added or removed;
 * a host ending in "/" and a path starting with "/" give "//".
 */
abstract class BaseApi {

    /**
     * 域名
     */
    abstract fun getHostUrl(): String

    /**
     * 请求Header
     */
    open fun getHeader(): MutableMap<String, String> {
        // Called again on every request, so an override may return values that change between
        // calls.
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
        // Only httpPostBody, httpPostBodyLiveData and httpOtherBodyLiveData pass through here;
        // form, GET, upload and paging requests never call it. The returned string, not the
        // argument, becomes the request body.
        return body
    }

    /**
     * json字符串处理
     */
    open fun handleResponse(response: Response?, body: String?): String? {
        // Returning null keeps the original body, because parseResponse replaces the body only
        // with a non-null result. It runs before the empty-body check, so it can turn an empty
        // body into a parseable one or the reverse.
        return body
    }

    protected fun combineParams(params: MutableMap<String, String>?): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        // Defaults go in first so caller params win on a shared key: defaults {lang=en} with
        // params {lang=zh} send lang=zh. A new map is returned, so neither the caller's map nor
        // the defaults map is changed here.
        map.putAll(getDefaultParams())
        if (params != null) {
            map.putAll(params)
        }
        return map
    }

    /**
     * POST json数据回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPostBody(apiPath: String, body: String): T {
        val url = getHostUrl() + apiPath
        val realBody = handleRequest(url, "POST", body)
        val request = pb.a_2.j().c(url)
        request.b(getHeader())
        request.e(realBody)
        request.f("application/json; charset=utf-8".toMediaTypeOrNull())
        val response = request.d().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        }
    }

    /**
     * POST json数据异步回调填充给LiveData
     */
    protected inline fun <reified T> httpPostBodyLiveData(
        apiPath: String, body: String,
        liveData: MutableLiveData<T>, state: MutableLiveData<State>
    ) {
        // postValue lets this run from any thread. The later success or error state is posted by
        // LiveDataCallback.
        state.postValue(State.loading())
        val url = getHostUrl() + apiPath
        val realBody = handleRequest(url, "POST", body)
        val request = pb.a_2.j().c(url)
        request.b(getHeader())
        request.e(realBody)
        request.f("application/json; charset=utf-8".toMediaTypeOrNull())
        val call = request.d()
        call.c(LiveDataCallback(liveData, state, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        })
    }

    /**
     * Get回调
     */
    @WorkerThread
    protected inline fun <reified T> httpGetData(
        apiPath: String,
        params: MutableMap<String, String>? = null
    ): T {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.d().c(url)
        request.b(getHeader())
        request.g(combineParams(params))
        val response = request.f().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        }
    }

    /**
     * Get异步回调填充给LiveData
     */
    protected inline fun <reified T> httpGetLiveData(
        apiPath: String,
        liveData: MutableLiveData<T>, state: MutableLiveData<State>,
        params: MutableMap<String, String>? = null
    ) {
        state.postValue(State.loading())
        val url = getHostUrl() + apiPath
        val request = pb.a_2.d().c(url)
        request.b(getHeader())
        request.g(combineParams(params))
        val call = request.f()
        call.c(LiveDataCallback(liveData, state, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        })
    }

    /**
     * Get List回调
     */
    @WorkerThread
    protected inline fun <reified T> httpGetListData(
        apiPath: String,
        params: MutableMap<String, String>? = null
    ): List<T> {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.d().c(url)
        request.b(getHeader())
        request.g(combineParams(params))
        val response = request.f().b()
        // Because this function is inline with reified T, the List<T> in this anonymous subclass
        // is the caller's concrete element type.
        val type = object : ba.a_2<List<T>>() {}.e()
        return parseResponse(response, type) { responseBody, s -> handleResponse(responseBody, s) }
    }

    /**
     * 上传文件回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPostData(
        tag: String?,
        apiPath: String,
        paramsMap: MutableMap<String, String>? = null,
        fileParamName: String? = null,
        paths: MutableList<String>? = null
    ): T {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.g(tag)
        request.b(getHeader())
        request.i(combineParams(paramsMap))
        // Without both a non-empty name and a non-empty path list, the file part is skipped
        // without error and only the form params are sent.
        if (!fileParamName.isNullOrEmpty() && !paths.isNullOrEmpty()) {
            request.h(fileParamName, paths)
        }
        val response = request.f().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        }
    }

    /**
     * 上传文件List回调
     */
    protected inline fun <reified T> httpPostListData(
        apiPath: String,
        paramsMap: MutableMap<String, String>? = null,
        fileParamName: String? = null,
        paths: MutableList<String>? = null
    ): List<T> {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.b(getHeader())
        request.i(combineParams(paramsMap))
        if (!fileParamName.isNullOrEmpty() && !paths.isNullOrEmpty()) {
            request.h(fileParamName, paths)
        }
        val response = request.f().b()
        val type = object : ba.a_2<List<T>>() {}.e()
        return parseResponse(response, type) { responseBody, s -> handleResponse(responseBody, s) }
    }

    /**
     * 上传文件异步回调填充给LiveData
     */
    protected inline fun <reified T> httpPostLiveData(
        tag: String?,
        apiPath: String,
        liveData: MutableLiveData<T>,
        state: MutableLiveData<State>,
        params: MutableMap<String, String>? = null
    ) {
        state.postValue(State.loading())
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.g(tag)
        request.b(getHeader())
        request.i(combineParams(params))
        val call = request.f()
        call.c(LiveDataCallback(liveData, state, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        })
    }

    /**
     * 上传文件回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPostByteArrayData(
        tag: String?,
        apiPath: String,
        paramsMap: MutableMap<String, String>? = null,
        fileParamName: String? = null,
        fileName: String? = null,
        mediaType: String,
        bytes: ByteArray? = null,
    ): T {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.g(tag)
        request.b(getHeader())
        request.i(combineParams(paramsMap))
        // toMediaTypeOrNull gives null for a malformed string. The file part is then dropped
        // without error, as it is for empty bytes or an empty name.
        val mediaTypeImpl: MediaType? = mediaType.toMediaTypeOrNull()
        if (!fileParamName.isNullOrEmpty() && bytes != null && bytes.isNotEmpty()
            && mediaTypeImpl != null
        ) {
            request.d(fileParamName, fileName, mediaTypeImpl, bytes)
        }
        val response = request.f().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(
                responseBody,
                s
            )
        }
    }


    /**
     * 上传文件回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPostData(
        apiPath: String,
        paramsMap: MutableMap<String, String>? = null,
        fileParamName: String? = null,
        paths: MutableList<String>? = null
    ): T {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.g(null)
        request.b(getHeader())
        request.i(combineParams(paramsMap))
        if (!fileParamName.isNullOrEmpty() && !paths.isNullOrEmpty()) {
            request.h(fileParamName, paths)
        }
        val response = request.f().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        }
    }

    /**
     * 上传byteArray回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPostByteArrayData(
        apiPath: String,
        paramsMap: MutableMap<String, String>? = null,
        fileParamName: String? = null,
        fileName: String? = null,
        mediaType: String,
        bytes: ByteArray? = null,
    ): T {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.g(null)
        request.b(getHeader())
        request.i(combineParams(paramsMap))
        val mediaTypeImpl: MediaType? = mediaType.toMediaTypeOrNull()
        if (!fileParamName.isNullOrEmpty() && bytes != null && bytes.isNotEmpty()
            && mediaTypeImpl != null
        ) {
            request.d(fileParamName, fileName, mediaTypeImpl, bytes)
        }
        val response = request.f().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(
                responseBody,
                s
            )
        }
    }

    /**
     * 上传文件异步回调填充给LiveData
     */
    protected inline fun <reified T> httpPostLiveData(
        apiPath: String,
        liveData: MutableLiveData<T>,
        state: MutableLiveData<State>,
        params: MutableMap<String, String>? = null
    ) {
        state.postValue(State.loading())
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.g(null)
        request.b(getHeader())
        request.i(combineParams(params))
        val call = request.f()
        call.c(LiveDataCallback(liveData, state, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        })
    }

    /**
     * Put回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPutData(
        apiPath: String,
        params: MutableMap<String, String>? = null,
        encoded: Boolean = true
    ): T {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.k().c(url)
        request.b(getHeader())
        val combineParams = combineParams(params)
        val builder = FormBody.Builder()
        // encoded=true uses add, which percent-encodes keys and values. false uses addEncoded,
        // which sends them as given, so pass false only for values already encoded. The same rule
        // holds for the PUT, DELETE and form loops below.
        for (mutableEntry in combineParams) {
            if (encoded) {
                builder.add(mutableEntry.key, mutableEntry.value)
            } else {
                builder.addEncoded(mutableEntry.key, mutableEntry.value)
            }
        }
        request.f(builder.build())
        val response = request.d().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        }
    }

    /**
     * Put回调填充给LiveData
     */
    protected inline fun <reified T> httpPutLiveData(
        apiPath: String,
        liveData: MutableLiveData<T>,
        state: MutableLiveData<State>,
        params: MutableMap<String, String>? = null,
        encoded: Boolean = true
    ) {
        state.postValue(State.loading())
        val url = getHostUrl() + apiPath
        val request = pb.a_2.k().c(url)
        request.b(getHeader())
        val combineParams = combineParams(params)
        val builder = FormBody.Builder()
        for (mutableEntry in combineParams) {
            if (encoded) {
                builder.add(mutableEntry.key, mutableEntry.value)
            } else {
                builder.addEncoded(mutableEntry.key, mutableEntry.value)
            }
        }
        request.f(builder.build())
        val call = request.d()
        call.c(LiveDataCallback(liveData, state, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        })
    }

    /**
     * Delete回调
     */
    @WorkerThread
    protected inline fun <reified T> httpDeleteData(
        apiPath: String,
        params: MutableMap<String, String>? = null,
        encoded: Boolean = true
    ): T {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.b().c(url)
        request.b(getHeader())
        val combineParams = combineParams(params)
        val builder = FormBody.Builder()
        for (mutableEntry in combineParams) {
            if (encoded) {
                builder.add(mutableEntry.key, mutableEntry.value)
            } else {
                builder.addEncoded(mutableEntry.key, mutableEntry.value)
            }
        }
        request.f(builder.build())
        val response = request.d().b()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        }
    }

    /**
     * PUT,DELETE...的json异步回调
     */
    protected inline fun <reified T> httpOtherBodyLiveData(
        method: String, apiPath: String, body: String,
        liveData: MutableLiveData<T>, state: MutableLiveData<State>
    ) {
        state.postValue(State.loading())
        val url = getHostUrl() + apiPath
        val realBody = handleRequest(url, method, body)
        // Unlike httpPostBodyLiveData, no media type is set here. The method string is passed
        // unchanged to both handleRequest and the request.
        val request = qb.c_2(method).c(url)
        request.b(getHeader())
        request.e(realBody)
        val call = request.d()
        call.c(LiveDataCallback(liveData, state, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        })
    }

    /**
     * PUT json异步回调填充给LiveData
     */
    protected inline fun <reified T> httpPutBodyLiveData(
        apiPath: String, body: String,
        liveData: MutableLiveData<T>, state: MutableLiveData<State>
    ) {
        // The reified T is forwarded, so the callback still parses into the caller's type.
        httpOtherBodyLiveData("PUT", apiPath, body, liveData, state)
    }

    /**
     * Delete回调及LiveData的回调填充给LiveData
     */
    protected inline fun <reified T> httpDeleteLiveData(
        apiPath: String,
        liveData: MutableLiveData<T>,
        state: MutableLiveData<State>,
        params: MutableMap<String, String>? = null,
        encoded: Boolean = true
    ) {
        state.postValue(State.loading())
        val url = getHostUrl() + apiPath
        val request = pb.a_2.b().c(url)
        request.b(getHeader())
        val combineParams = combineParams(params)
        val builder = FormBody.Builder()
        for (mutableEntry in combineParams) {
            if (encoded) {
                builder.add(mutableEntry.key, mutableEntry.value)
            } else {
                builder.addEncoded(mutableEntry.key, mutableEntry.value)
            }
        }
        request.f(builder.build())
        val call = request.d()
        call.c(LiveDataCallback(liveData, state, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        })
    }

    /**
     * 表单回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPostFrom(
        apiPath: String, bodyParams: MutableList<Pair<String, String>>? = null,
        encoded: Boolean = true
    ): T {
        val url = getHostUrl() + apiPath
        val okClient = pb.a_2.f().g()
        val builder = FormBody.Builder()
        // Defaults are added first and not merged, so a key present both here and in bodyParams is
        // sent twice. A list of pairs also lets callers repeat a key. handleRequest is not applied
        // on this path.
        for (entry in getDefaultParams()) {
            if (encoded) {
                builder.add(entry.key, entry.value)
            } else {
                builder.addEncoded(entry.key, entry.value)
            }
        }
        if (bodyParams != null) {
            for (entryValue in bodyParams) {
                if (encoded) {
                    builder.add(entryValue.first, entryValue.second)
                } else {
                    builder.addEncoded(entryValue.first, entryValue.second)
                }
            }
        }
        val builderReq = Request.Builder().url(url)
        // addHeader appends, so a header name repeated by getHeader would be sent more than once.
        for (entryHeader in getHeader()) {
            builderReq.addHeader(entryHeader.key, entryHeader.value)
        }
        val realRequest = builderReq.post(builder.build()).build()
        val response = okClient.newCall(realRequest).execute()
        return parseResponse(response, T::class.java) { responseBody, s ->
            handleResponse(responseBody, s)
        }
    }

    /**
     * 分页的回调
     */
    @WorkerThread
    protected inline fun <reified T> httpPostPage(
        apiPath: String, page: Int = 1, pageSize: Int = 10,
        params: MutableMap<String, String>? = null
    ): CommonPage<T> {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.i().c(url)
        request.b(getHeader())
        request.i(combineParams(params))
        request.e("page", page.toString())
        request.e("per_page", pageSize.toString())
        val response = request.f().b()
        val type = object : ba.a_2<CommonPage<T>>() {}.e()
        val tCommonPage = parseResponse<CommonPage<T>>(response, type) { responseBody, s ->
            handleResponse(
                responseBody,
                s
            )
        }
        // curPage and pageCount come from the arguments, not from the response. page=2 and
        // pageSize=10 always yield curPage=2 and pageCount=10, so pageCount holds the page size.
        tCommonPage.curPage = page
        tCommonPage.pageCount = pageSize
        return tCommonPage
    }

    /**
     * 分页的回调
     */
    @WorkerThread
    protected inline fun <reified T> httpGetPage(
        apiPath: String,
        page: Int = 1,
        pageSize: Int = 10,
        params: MutableMap<String, String>? = null
    ): CommonPage<T> {
        val url = getHostUrl() + apiPath
        val request = pb.a_2.d().c(url)
        request.b(getHeader())
        request.g(combineParams(params))
        request.d("page", page.toString())
        request.d("per_page", pageSize.toString())
        val response = request.f().b()
        val type = object : ba.a_2<CommonPage<T>>() {}.e()
        val tCommonPage = parseResponse<CommonPage<T>>(response, type) { responseBody, s ->
            handleResponse(
                responseBody,
                s
            )
        }
        tCommonPage.curPage = page
        tCommonPage.pageCount = pageSize
        return tCommonPage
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
            handleResponse: ((responseBody: Response?, s: String?) -> String?)?
        ): T {
            var body: String?
            try {
                // A null response leaves body null, which ends in the empty-body exception below.
                body = response?.body?.string()
                handleResponse?.let {
                    val s = it.invoke(response, body)
                    if (s != null) {
                        body = s
                    }
                }
            } catch (e: OutOfMemoryError) {
                // Reading a very large body into a String can exhaust memory. It is rethrown as
                // WXNetworkException so the async callback reports it as an error state. Other
                // exceptions from string() propagate unchanged.
                throw WXNetworkException(
                    -65280, DEFAULT_STATUS_CODE,
                    "response error:${e.message}", response
                )
            }
            // Both null and "" are rejected before any parsing, even when the target type is Void.
            if (body.isNullOrEmpty()) {
                throw WXNetworkException(
                    -65280, DEFAULT_STATUS_CODE,
                    "parse response body is null or empty", response
                )
            }
            // Boolean results bypass ApiResponse. The top-level "status" must be 200 and any data
            // is ignored: {"status":200,"message":"ok"} returns true. getInt throws JSONException
            // when "status" is missing. Only a type whose toString is exactly this text matches;
            // the primitive boolean class prints "boolean" and does not.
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
            // The body is read as ApiResponse<type>. For type List<User> it is parsed as
            // ApiResponse<List<User>>.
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
            // Void results skip the status check: any status that was not intercepted returns
            // null.
            if (type == Void.TYPE) {
                return null as T
            }
            if (status == 200) {
                // Status 200 with null data throws, carrying status 200, rather than returning
                // null.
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

            // A null owner treats ApiResponse as a top-level class. Gson needs only the raw type
            // and the arguments.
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
        private val handle: ((responseBody: Response?, s: String?) -> String?)
    ) : rb.a_2<T>() {
        override fun d(call: Call?, e: java.lang.Exception?, id: Int) {
            // A null exception still ends the request in an error state, so observers never stay
            // at loading.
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
                // Errors with code -65280 keep their own code. Others report the HTTP code when a
                // response is attached and fall back to errorCode otherwise, as for the intercept
                // error, which has no response.
                if (e.errorCode == -65280) {
                    state.postValue(State.error(e.errorCode, e.status, e.errorMsg))
                } else {
                    val response = e.response
                    val code = response?.code ?: e.errorCode
                    state.postValue(State.error(code, e.status, e.errorMsg))
                }
            } else {
                // Any other exception, such as a JSON or Gson parse failure, is reported as
                // RESPONSE_ERROR_NOT_WX with its message.
                state.postValue(
                    State.error(
                        RESPONSE_ERROR_NOT_WX,
                        DEFAULT_STATUS_CODE,
                        "may be parse error! message:${e.message}"
                    )
                )
            }
        }

        override fun g(response: Response?, id: Int): Boolean {
            // 直接返回true，由f()解析响应
            return true
        }

        override fun f(response: Response?, id: Int): T {
            return parseResponse(response, type, handle)
        }

        override fun e(data: T, id: Int) {
            // The data is posted before the success state.
            liveData.postValue(data)
            state.postValue(State.success())
        }

    }

}
