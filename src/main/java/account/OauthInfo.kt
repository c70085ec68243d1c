/*
 * Describes one OAuth link; Gson reads each field from the snake_case key given in its annotation.
 */
package account

import com.google.gson.annotations.SerializedName as JsonField

data class OauthInfo(
    @JsonField("state") val state: Int?,
    @JsonField("nickname") val nickname: String?,
    @JsonField("oauth_id") val oauthId: Int,
    @JsonField("provider") val provider: String?,
)
