/*
 * Encrypt turns text into single-line Base64 ciphertext and decrypt reverses it, both through
 * doFinal, which builds a fresh CBC cipher from the key string on every call. Neither public
 * method throws: failures are logged and give an empty string.
 */
package com.pelnemex.common.safe

import android.text.TextUtils
import android.util.Base64
import com.pelnemex.common.logger.Logger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AES {

    /**
     * The lock covers only building the cipher, and each caller gets its own instance. Init throws
     * unless the key encodes to exactly 16 bytes, since those bytes also fill the 16-byte CBC
     * block.
     */
    @Synchronized
    private fun getCipher(opmode: Int, key: String): Cipher {
        val vector = key.toByteArray()
        val skeySpec = SecretKeySpec(vector, "AES")
        val iv = IvParameterSpec(vector)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(opmode, skeySpec, iv)
        return cipher
    }

    @Throws(java.lang.Exception::class)
    fun doFinal(opmode: Int, byteContent: ByteArray?, key: String): ByteArray {
        val cipher: Cipher = getCipher(opmode, key)
        return cipher.doFinal(byteContent)
    }

    fun encrypt(cleartext: String, key: String): String {
        // Empty input comes back unchanged instead of being encrypted.
        if (TextUtils.isEmpty(cleartext)) {
            return cleartext
        }
        try {
            val result = doFinal(
                Cipher.ENCRYPT_MODE,
                cleartext.toByteArray(),
                key,
            )
            // Base64.DEFAULT breaks lines every 76 characters, so removing newlines keeps the
            // result on one line.
            return String(Base64.encode(result, Base64.DEFAULT)).replace("\n", "")
        } catch (e: java.lang.Exception) {
            Logger.e(e, "AES encrypt cleartext failed")
        }
        // Reached only after an exception.
        return ""
    }

    fun decrypt(encryptedText: String, key: String): String {
        if (TextUtils.isEmpty(encryptedText)) {
            return encryptedText
        }
        return try {
            val enc: ByteArray = Base64.decode(encryptedText, Base64.DEFAULT)
            val result = doFinal(
                Cipher.DECRYPT_MODE,
                enc,
                key,
            )
            String(result)
        } catch (e: java.lang.Exception) {
            Logger.e(e, "AES decrypt encryptedText: $encryptedText")
            ""
        }
    }
}
