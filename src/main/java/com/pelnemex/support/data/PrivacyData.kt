/*
 * Holds one privacy-policy record read by Gson, mapping snake_case JSON keys onto properties;
 * every field is nullable, so missing keys stay null.
 */
package com.pelnemex.support.data

import com.google.gson.annotations.SerializedName as JsonField

data class PrivacyData(
    @JsonField("language")
    val language: String?,
    @JsonField("privacy_url")
    val privacyUrl: String?,
    @JsonField("terms_url")
    val termsUrl: String?,
    @JsonField("version_date")
    val versionDate: String?,
    @JsonField("title")
    val title: String?,
    @JsonField("type")
    val type: Int?
)
