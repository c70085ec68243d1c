/*
 * Moves a stored login from a v1 token to a v2 token in the background. updateUserInfo checks the
 * prefix of the saved token, and migrateUserInfo exchanges that token for a new one and flattens
 * the persisted JSON into a BaseUserInfo. It then saves that object, pushes the token into
 * ApiManager and reports the user through the callback. The callback runs on the worker thread, so
 * a caller that touches views must switch threads itself.
 */
package com.pelnemex.manager

import android.content.Context
import com.pelnemex.account.api.TokenApi
import com.pelnemex.common.logger.Logger
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.dratalor.commondata.LoginDataManager
import com.dratalor.commondata.bean.BaseUserInfo
import kotlin.concurrent.thread

object UserUpdateManager {

    /**
     * A single listener: each setUpdateCallback replaces the previous one, and it is kept after
     * use.
     */
    private var updateCallback: ((BaseUserInfo) -> Unit)? = null

    fun setUpdateCallback(block: (BaseUserInfo) -> Unit) {
        updateCallback = block
    }

    fun updateUserInfo(context: Context) {
        thread {
            val dataInfo = LoginDataManager.dataInfo
            if (dataInfo != null) {
                val token = dataInfo.api_token
                val tokenList = token?.split(",")
                // A token like "v1,abc" splits into ["v1", "abc"] and is migrated; a token with no
                // comma or another first part is left alone.
                if (tokenList != null && tokenList.size > 1 && "v1" == tokenList[0]) {
                    try {
                        migrateUserInfo(context, dataInfo.api_token)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.e(e, "UserUpdateManager startUpdate")
                    }
                }
            }
        }
    }

    private fun migrateUserInfo(context: Context, oldToken: String) {
        val tokenApi = TokenApi().setToken(oldToken)
        val v2Token = tokenApi.getV2Token()
        val newToken = v2Token.api_token
        // Returns before touching stored data when the server gives no new token.
        if (newToken.isNullOrEmpty()) return
        val oldDataJson = LoginDataManager.readPersisted()
        oldDataJson?.run {
            Logger.d("UserUpdateManager", "user v1 data = $this")
            // Expects the persisted string to be a JSON object holding a "user" object; otherwise
            // this throws, and updateUserInfo catches and logs it.
            val oldDataObj = JsonParser.parseString(this).asJsonObject
            // Lift the nested "user" fields to the top level of the stored data
            val userObj = oldDataObj.get("user").asJsonObject
            for (entry in userObj.entrySet()) {
                // JsonObject.add replaces an existing key, so user values win over top-level ones
                // with the same name.
                oldDataObj.add(entry.key, entry.value)
            }
            Logger.d("UserUpdateManager", "user v2 data = $oldDataObj")
            val gson = Gson()
            val newUser = gson.fromJson(oldDataObj, BaseUserInfo::class.java)
            // The token from the v2 call overrides whatever token the old JSON held.
            newUser.api_token = newToken
            Logger.d("UserUpdateManager", "user v2 bean = $newUser")
            LoginDataManager.saveDataInfo(newUser)
            ApiManager.setToken(newToken)
            updateCallback?.invoke(newUser)
        }
    }
}
