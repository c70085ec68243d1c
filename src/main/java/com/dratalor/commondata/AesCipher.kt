/*
 * Converts strings to Base64 AES/CBC ciphertext and back, using one key string for both
 * directions. createCipher builds a newly initialised Cipher on each call, crypt runs a single
 * doFinal over the whole buffer, and encrypt and decrypt wrap that with UTF-8 and Base64
 * conversion. Both wrappers return empty input unchanged and turn any exception into an empty
 * string, so a caller cannot tell a failure from empty output.
 */
package com.dratalor.commondata

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AesCipher {

    // The key bytes double as the IV.
    @Synchronized
    private fun createCipher(opMode: Int, key: String): Cipher {
        // cipher.init throws unless the key's bytes are exactly 16 long, because the same array
        // serves as the 16-byte block IV as well as the AES key.
        val secretKeySpec = SecretKeySpec(key.toByteArray(), "AES")
        val ivParameterSpec = IvParameterSpec(key.toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(opMode, secretKeySpec, ivParameterSpec)
        return cipher
    }

    fun crypt(opMode: Int, buffer: ByteArray?, key: String): ByteArray {
        return createCipher(opMode, key).doFinal(buffer)
    }

    fun encrypt(cleartext: String, key: String): String {
        if (TextUtils.isEmpty(cleartext)) {
            return cleartext
        }
        return try {
            // Base64.DEFAULT breaks its output into lines, so the newlines are removed to give a
            // single-line string; decode with DEFAULT still accepts the joined form.
            String(
                Base64.encode(
                    crypt(
                        Cipher.ENCRYPT_MODE, cleartext.toByteArray(Charsets.UTF_8),
                        key
                    ), Base64.DEFAULT
                ), Charsets.UTF_8
            ).replace("\n", "")
        } catch (e: Exception) {
            Log.e("", "AES encrypt failed")
            ""
        }
    }

    fun decrypt(encryptedText: String, key: String): String {
        if (TextUtils.isEmpty(encryptedText)) {
            return encryptedText
        }
        return try {
            String(
                crypt(
                    Cipher.DECRYPT_MODE, Base64.decode(encryptedText, Base64.DEFAULT),
                    key
                ), Charsets.UTF_8
            )
        } catch (e: Exception) {
            Log.e("", "AES decrypt encryptedText: $encryptedText")
            ""
        }
    }

}
