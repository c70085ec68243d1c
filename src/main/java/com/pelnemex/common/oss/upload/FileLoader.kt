/*
 * Reads a file into a nullable byte array, addressed by path or Uri.
 */
package com.pelnemex.common.oss.upload

import android.net.Uri

public interface FileLoader {

    /**
     * 加载文件
     */
    fun loadFile(path: String): ByteArray?

    /**
     * 加载文件
     */
    fun loadFile(path: Uri): ByteArray?
}
