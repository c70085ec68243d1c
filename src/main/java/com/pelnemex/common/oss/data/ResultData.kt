/*
 * Carries one upload result whose JSON keys are mapped by the SerializedName annotations, plus an
 * optional raw JSON object that getElement reads by key and an optional error.
 */
package com.pelnemex.common.oss.data

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName as JsonField

data class ResultData(
    @JsonField("filename") val filename: String?,
    @JsonField("resource_id") val resourceId: String?,
    @JsonField("size") val size: Int,
    @JsonField("type") val type: Int,
    @JsonField("url") val url: String?,
    var dataJson: JsonObject?,
    var error: ErrorData? = null
) {

    companion object {
        fun getInstance(): ResultData {
            // Empty result with null strings, zero size and type, no JSON object and no error.
            return ResultData(null, null, 0, 0, null, null)
        }
    }

    fun getElement(key: String): String {
        // Gives "" when there is no JSON object or it lacks the key.
        return dataJson?.get(key)?.asString ?: ""
    }

    override fun toString(): String {
        return "ResultData(filename=$filename, resourceId=$resourceId, size=$size, type=$type, url=$url, dataJson=$dataJson, error=$error)"
    }
}
