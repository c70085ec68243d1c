/*
 * Kotlin bindings to native functions in the wxcipher library, which is loaded when the object is
 * first used; a missing library makes that first access fail.
 */
package com.pelnemex.data.cipher

import android.content.Context
import android.content.res.AssetManager

object CipherLib {
    init {
        System.loadLibrary("wxcipher")
    }

    external fun init(context: Context): Boolean

    external fun encrypt(plaintext: String): String

    external fun decrypt(ciphertext: String): String

    external fun signature(path: String, method: String, body: String, ts: String): String

    external fun initKeyFromAssets(context: Context, assetManager: AssetManager): Boolean

    external fun initKeyBySetting(context: Context, type: String, id: String): Boolean
}
