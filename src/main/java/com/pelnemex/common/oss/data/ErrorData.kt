package com.pelnemex.common.oss.data

/** Why an upload failed: an OssErrorCode and the message. */
data class ErrorData(val code: Int, val message: String?)
