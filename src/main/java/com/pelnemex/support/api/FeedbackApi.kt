/*
 * Submits user feedback as a form post to the endpoint's /v2/feedbacks path and reports success as
 * a Boolean. Both public methods pass through postMsg, which builds the parameters from PostData,
 * sends the request synchronously and turns any exception into false.
 */
package com.pelnemex.support.api

import android.content.Context
import androidx.annotation.WorkerThread
import com.pelnemex.support.data.PostData
import com.zhy.http.okhttp.api.BaseApi
import endpoint.EndpointConfig
import http.HttpClientFactory
import java.util.LinkedHashMap

class FeedbackApi(private val context: Context) : BaseApi() {

    private fun postMsg(
        contact: String, comment: String, filePaths: List<String>?, isAnonymous: Boolean
    ): Boolean {
        try {
            val postData = PostData.getFeedbackData(context, contact, comment, isAnonymous)
            val url = getHostUrl() + "/v2/feedbacks"
            val postRequest = HttpClientFactory.postForm()
                .url(url)
                .tag(null)
                .headers(getHeader())
                .params(combineParams(postData))
            // A null list and an empty list both skip attachments; every path is sent under the
            // one field name "files".
            if (!filePaths.isNullOrEmpty()) {
                postRequest.files("files", filePaths)
            }
            // execute() blocks the calling thread, which is why the public entry points carry
            // @WorkerThread.
            val response = postRequest.build().execute()
            return BaseApi.parseResponse(response, Boolean::class.javaObjectType) { res, body -> handleResponse(res, body) }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after a caught exception, so callers see a thrown error and a false parse
        // result the same way.
        return false
    }

    override fun getHostUrl(): String {
        return EndpointConfig.getEndpoint()
    }

    override fun getHeader(): MutableMap<String, String> {
        val header = LinkedHashMap<String, String>()
        header["Content-Type"] = "application/json; charset=UTF-8"
        return header
    }

    @WorkerThread
    fun submitFeedbackWithFile(contact: String, comment: String, filePath: String): Boolean {
        // Wraps the single path in a one-element list and always sends the feedback as not
        // anonymous.
        return postMsg(contact, comment, mutableListOf(filePath), false)
    }

    // Sends feedback without any attachment.
    @WorkerThread
    fun submitFeedback(contact: String, comment: String): Boolean {
        return postMsg(contact, comment, null, true)
    }
}
