/*
 * Gson fills these contact fields and the OAuth list from the JSON keys named in JsonField.
 */
package account

import com.google.gson.annotations.SerializedName as JsonField

data class BindingInfo(
    @JsonField("nickname") val nickname: String?,
    @JsonField("telephone") val telephone: String?,
    @JsonField("email") val email: String?,
    @JsonField("oauths") val oauths: List<OauthInfo>,
)
