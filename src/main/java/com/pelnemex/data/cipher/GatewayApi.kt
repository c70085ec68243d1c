/*
 * Thin wrapper over CipherLib: each init overload picks one way for the native side to get its
 * key, and encrypt and decrypt forward directly. Signing reduces a URL to its path and query, then
 * passes that with the method, body and a seconds timestamp to native code.
 */
package com.pelnemex.data.cipher

import android.content.Context
import android.content.res.AssetManager
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

/**
 * 网关加密API，密钥可在初始化时自行配置
 */
object GatewayApi {
    fun init(context: Context): Boolean {
        return CipherLib.init(context)
    }

    fun init(context: Context, assetManager: AssetManager): Boolean {
        return CipherLib.initKeyFromAssets(context, assetManager)
    }

    fun init(context: Context, id: String, key: String): Boolean {
        return CipherLib.initKeyBySetting(context, id, key)
    }

    fun encrypt(plaintext: String): String {
        return CipherLib.encrypt(plaintext)
    }

    fun decrypt(ciphertext: String): String {
        return CipherLib.decrypt(ciphertext)
    }

    /**
     * @param url         网关地址
     * @param method      请求类型(GET/POST/PUT/DELETE...)
     * @param body        请求body(POST/PUT请求body参数为json字符串,GET/DELETE请求body参数为"")
     * @return 返回签名结果
     */
    fun generateSignatureData(url: String, method: String, body: String): String {
        // Integer division drops the milliseconds: a clock reading of 12345678 ms gives the
        // timestamp 12345.
        return generateSignatureData(url, method, body, "${Date().time / 1000}")
    }

    /**
     * @param url         网关地址
     * @param method      请求类型(GET/POST/PUT/DELETE...)
     * @param body        请求body(POST/PUT请求body参数为json字符串,GET/DELETE请求body参数为"")
     * @param timestamp   秒时间戳("${Date().time / 1000}",秒时间戳)
     * @return 返回签名结果
     */
    fun generateSignatureData(url: String, method: String, body: String, timestamp: String): String {
        return try {
            // Surrounding whitespace is trimmed first; a string that cannot be parsed as a URL
            // makes the method return an empty string.
            val urlObject = URL(url.trim())
            var path = ""
            // Scheme, host and port are left out: path /v1/files with query page=2 signs as
            // /v1/files?page=2, and with no query as /v1/files.
            if (urlObject.query == null) {
                path = urlObject.path
            } else {
                path = urlObject.path + "?" + urlObject.query
            }
            CipherLib.signature(path, method, body, timestamp)
        } catch (e: MalformedURLException) {
            ""
        }
    }
}
