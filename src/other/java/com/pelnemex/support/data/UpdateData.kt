package com.pelnemex.support.data

import com.pelnemex.common.LanguageMap
import com.pelnemex.common.LocalEnvUtil
import json.JsonField

data class UpdateData(
    @JsonField("ad_content")
    val adContent: List<Map<String, String>>?,
    @JsonField("ad_enable")
    val adEnable: Int?,
    @JsonField("audit_status")
    val auditStatus: Int?,
    @JsonField("change_log")
    val changeLog: List<Map<String, String>>?,
    @JsonField("full_update")
    val fullUpdate: Int?,
    @JsonField("install_type")
    val installType: String?,
    @JsonField("open_url")
    val openUrl: String?,
    @JsonField("update_url")
    val updateUrl: String?,
    @JsonField("url")
    val url: String?,
    @JsonField("version")
    val version: String?,
    @JsonField("version_code")
    val versionCode: String?
) {
    // Uses the entry for the device language, then English, then the first available one.
    fun selectChangeLog(): String {
        changeLog?.takeIf { it.isNotEmpty() }?.let {
            val lc = LocalEnvUtil.getLocalLanguageCountry()
            val localLC = LanguageMap.androidLCToServerLC(lc)
            var changeLog = it[0][localLC]
            if (changeLog.isNullOrEmpty()) {
                changeLog = it[0]["en"]
            }
            return if (changeLog.isNullOrEmpty()) {
                // Neither the device language nor English had a non-empty entry, so take whatever
                // value comes first, or "" when the map is empty.
                it[0].values.firstOrNull() ?: ""
            } else {
                changeLog
            }
        } ?: run {
            return ""
        }
    }

    /**
     * Exact, case-sensitive match. A null installType gives false.
     */
    fun isEnforcement(): Boolean {
        return "enforcement" == installType
    }
}
