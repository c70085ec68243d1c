/*
 * Callbacks during a multi-file upload: onSuccess and onProgress take an index, onFailure only an
 * error code and message.
 */
package com.pelnemex.common.oss.upload

import com.pelnemex.common.oss.data.ResultData

/**
 * 多文件上传过程中回调
 */
public interface ProgressHandler {

    /**
     * 上传成功
     */
    fun onSuccess(index: Int, result: ResultData?)


    fun onProgress(index: Int, currentSize: Long, totalSize: Long)

    /**
     * 上传错误
     */
    fun onFailure(errorCode: Int, errMsg: String?)
}
