/*
 * Reports the end of a multi-file upload: completion, or an error code with a message.
 */
package com.pelnemex.common.oss.upload

/**
 * 多文件上传完成回调
 */
public interface CompleteHandler {

    fun onComplete()

    fun onError(errorCode: Int, errMsg: String?)

}
