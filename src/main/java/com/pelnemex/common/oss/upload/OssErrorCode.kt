/*
 * Consecutive upload error codes 0x00A0 to 0x00A4; the callbacks take errorCode as a plain Int, so
 * nothing limits values to this set.
 */
package com.pelnemex.common.oss.upload

public object OssErrorCode {

    /**
     * 请求解析错误
     */
    public const val INVALID_PARAMETERS: Int = 0x00A0

    /**
     * 授权错误
     */
    public const val AUTH_EXCEPTION: Int = 0x00A1

    /**
     * Oss内部异常
     */
    public const val OSS_EXCEPTION: Int = 0X00A2

    /**
     * 上传错误
     */
    public const val UPLOAD_EXCEPTION: Int = 0x00A3

    /**
     * 上传取消
     */
    public const val UPLOAD_CANCELED: Int = 0x00A4
}
