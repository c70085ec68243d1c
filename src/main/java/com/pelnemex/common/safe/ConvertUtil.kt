/*
 * Converts between byte arrays and lowercase hex strings, two characters per byte.
 */
package com.pelnemex.common.safe

object ConvertUtil {
    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String {
        val builder = StringBuilder()
        for (b in bytes) {
            // Masking with 0xFF drops the sign, so byte -1 gives ff and 10 gives a, padded to 0a.
            val hex = Integer.toHexString(b.toInt() and 0xFF)
            if (hex.length < 2) {
                builder.append("0$hex")
            } else {
                builder.append(hex)
            }
        }
        return builder.toString()
    }

    @JvmStatic
    fun hexToBytes(hex: String): ByteArray {
        val byteArray = ByteArray(hex.length / 2)
        for (i in byteArray.indices) {
            // A trailing odd character is ignored; non-hex text throws NumberFormatException.
            byteArray[i] = hex.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        return byteArray
    }
}
