/*
 * A FileBuilder gathers the path, gateway path, token and parameters, and build wraps it in an
 * uploader. start moves the work to the long pool. upload then runs three steps in order: it
 * fetches credentials, puts the object with the callback settings, and parses the callback's
 * answer. Any step that fails makes one onFailure call and ends the run.
 */
package com.pelnemex.common.oss.upload

import android.content.Context
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.common.business.api.AppConfig
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.oss.data.PutRequestModel
import com.pelnemex.common.oss.data.ResultData
import com.pelnemex.common.oss.helper.AuthorizationApi
import com.pelnemex.common.oss.helper.OssUtil
import com.pelnemex.common.oss.helper.ProgressNotifyUtil
import endpoint.EndpointConfig

/**
 * Uploads one file to OSS: the gateway of the build's Region gives STS credentials for it
 * (authorizations/oss under the gateway service path), the file goes to the bucket with the
 * callback parameters, and OSS's callback to the server answers the resource's id and url. Progress,
 * the result and failures (an OssErrorCode) reach the ProgressHandler on the main thread.
 */
class OssUploader private constructor(private val builder: FileBuilder) {

    /**
     * The LinkedHashMaps keep parameters in the order they were added.
     */
    class FileBuilder(internal val filePath: String) {
        internal var gatewayServicePath = ""
        internal var authorizationToken: String? = null
        internal val callbackParams = LinkedHashMap<String, String>()
        internal val authHeaderParams = LinkedHashMap<String, String>()

        fun setGatewayServicePath(path: String) = apply { gatewayServicePath = path }

        fun setAuthorizationToken(token: String) = apply { authorizationToken = token }

        /** A parameter OSS hands on to the server with its callback. */
        fun addCallbackParam(key: String, value: String) = apply { callbackParams[key] = value }

        /** A header of the authorization request. */
        fun addAuthHeaderParam(key: String, value: String) = apply { authHeaderParams[key] = value }

        /**
         * The uploader reads the builder's fields only when it runs, so changes to the builder
         * before then still apply.
         */
        fun build() = OssUploader(this)
    }

    companion object {
        @JvmStatic
        fun getFileBuilder(filePath: String) = FileBuilder(filePath)

        /** The gateway of the build's region; the app.endpoint setting points it at another server. */
        private fun gatewayUrl(): String {
            val mainland = AppConfig.distribution().isMainland
            // A debug mainland build uses MAINLAND_DEV, a debug overseas build OVERSEAS_DEV, and
            // release builds MAINLAND or OVERSEAS.
            val region = if (AppConfig.meta().isDebug) {
                if (mainland) Region.MAINLAND_DEV else Region.OVERSEAS_DEV
            } else {
                if (mainland) Region.MAINLAND else Region.OVERSEAS
            }
            // The system property is read on every upload, so setting it affects the next one.
            return System.getProperty("app.endpoint", region.gatewayUrl)
        }
    }

    fun start(context: Context, handler: ProgressHandler?) {
        // Only the application context reaches the worker, so an Activity given here is not kept
        // alive by the upload.
        val appContext = context.applicationContext
        ThreadManager.getLongPool().execute { upload(appContext, handler) }
    }

    private fun upload(context: Context, handler: ProgressHandler?) {
        // One model is both sent for authorization and used in the object key, so the two agree on
        // the name.
        val model = PutRequestModel(OssUtil.getFileName(builder.filePath))
        // A copy, so adding Authorization leaves the builder's map unchanged.
        val headers = LinkedHashMap(builder.authHeaderParams)
        builder.authorizationToken?.let { headers["Authorization"] = EndpointConfig.addBearer(it) }
        val auth = try {
            AuthorizationApi(gatewayUrl() + builder.gatewayServicePath, headers)
                .getOssAuthConfig(OssUtil.toAuthJson(listOf(model)))
        } catch (e: Exception) {
            Logger.e(e, "oss authorization failed")
            // Any failure of the credentials request, network or parsing alike, is reported as
            // AUTH_EXCEPTION.
            ProgressNotifyUtil.onFailure(handler, OssErrorCode.AUTH_EXCEPTION, e.message)
            return
        }
        // The object key is the server's folder plus the file name. Example: path "u/1/" and
        // "a.pdf" give "u/1/a.pdf", and a missing path gives the bare name.
        val put = PutObjectRequest(auth.bucket, auth.path.orEmpty() + model.fileName, builder.filePath)
        // OSS posts this body to callbackUrl after storing the file. OssUtil merges the builder's
        // callback parameters into it.
        put.callbackParam = mapOf(
            "callbackUrl" to auth.callbackUrl.orEmpty(),
            "callbackBody" to OssUtil.addCustomParams(auth.callbackBody.orEmpty(), builder.callbackParams),
            "callbackBodyType" to auth.callbackBodyType.orEmpty()
        )
        // Each progress step passes the bytes sent so far and the file's total size to the
        // handler.
        put.setProgressCallback { _, currentSize, totalSize ->
            ProgressNotifyUtil.onProgress(handler, 0, currentSize, totalSize)
        }
        val credentials = OSSStsTokenCredentialProvider(auth.accessKeyId, auth.accessKeySecret, auth.securityToken)
        val body = try {
            OSSClient(context, auth.endpoint, credentials).putObject(put).serverCallbackReturnBody
        } catch (e: ClientException) {
            // A cancelled request is told apart from other client failures, such as network
            // errors.
            val code = if (e.isCanceledException) OssErrorCode.UPLOAD_CANCELED else OssErrorCode.UPLOAD_EXCEPTION
            ProgressNotifyUtil.onFailure(handler, code, e.message)
            return
        } catch (e: ServiceException) {
            // Service failures carry OSS's own error code in front of its raw message.
            ProgressNotifyUtil.onFailure(handler, OssErrorCode.OSS_EXCEPTION, e.errorCode + ": " + e.rawMessage)
            return
        }
        // the callback's answer: {status, message, data: the resource}
        try {
            val answer = JsonParser.parseString(body).asJsonObject
            val data = answer.getAsJsonObject("data")
            // Both a status other than 200 and a missing data object count as failure, and the
            // server's message is passed on when present.
            if (answer.get("status").asInt != 200 || data == null) {
                ProgressNotifyUtil.onFailure(handler, OssErrorCode.UPLOAD_EXCEPTION, answer.get("message")?.asString)
                return
            }
            val result = Gson().fromJson(data, ResultData::class.java)
            // The raw data object is kept alongside the mapped fields, so fields that ResultData
            // does not map can still be reached.
            result.dataJson = data
            ProgressNotifyUtil.onSuccess(handler, 1, result)
        } catch (e: Exception) {
            // Any parsing error is reported as INVALID_PARAMETERS together with the raw body, for
            // example a body that is not JSON or lacks status.
            ProgressNotifyUtil.onFailure(handler, OssErrorCode.INVALID_PARAMETERS, "callback answer: $body")
        }
    }
}
