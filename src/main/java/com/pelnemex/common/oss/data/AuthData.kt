package com.pelnemex.common.oss.data

import com.google.gson.annotations.SerializedName as JsonField

/**
 * What the gateway's authorizations/oss gives for an upload: STS credentials, the OSS endpoint and
 * bucket, the folder the files go in, and the callback OSS makes to the server once a file is stored.
 */
data class AuthData(
    @JsonField("access_key_id") val accessKeyId: String?,
    @JsonField("access_key_secret") val accessKeySecret: String?,
    @JsonField("security_token") val securityToken: String?,
    @JsonField("endpoint") val endpoint: String?,
    @JsonField("bucket") val bucket: String?,
    @JsonField("path") val path: String?,
    @JsonField("callback_url") val callbackUrl: String?,
    @JsonField("callback_body") val callbackBody: String?,
    @JsonField("callback_body_type") val callbackBodyType: String?
)
