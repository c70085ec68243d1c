/*
 * Forwards upload progress, success, failure, completion and error callbacks to the main thread by
 * posting each one to a single Handler on the main Looper. Callers may report from any thread.
 * Each callback runs later, in the order posted, and a null handler turns the post into a no-op.
 */
package com.pelnemex.common.oss.helper

import android.os.Handler
import android.os.Looper
import com.pelnemex.common.oss.data.ResultData
import com.pelnemex.common.oss.upload.CompleteHandler
import com.pelnemex.common.oss.upload.ProgressHandler

object ProgressNotifyUtil {

    private val looperHandler: Handler = object : Handler(Looper.getMainLooper()) {}

    @JvmStatic
    fun onProgress(
        handler: ProgressHandler?,
        successCount: Int,
        currentSize: Long,
        totalSize: Long
    ) {
        // The arguments are captured when posting, so the handler receives the values from the
        // moment of the call.
        looperHandler.post {
            handler?.onProgress(
                successCount,
                currentSize,
                totalSize
            )
        }
    }

    @JvmStatic
    fun onSuccess(handler: ProgressHandler?, successCount: Int, result: ResultData?) {
        looperHandler.post {
            handler?.onSuccess(successCount, result)
        }
    }

    @JvmStatic
    fun onComplete(handler: CompleteHandler?) {
        looperHandler.post {
            handler?.onComplete()
        }
    }

    @JvmStatic
    fun onFailure(handler: ProgressHandler?, code: Int, message: String?) {
        looperHandler.post {
            handler?.onFailure(code, message)
        }
    }

    @JvmStatic
    fun onError(handler: CompleteHandler?, code: Int, message: String?) {
        looperHandler.post {
            handler?.onError(code, message)
        }
    }

}
