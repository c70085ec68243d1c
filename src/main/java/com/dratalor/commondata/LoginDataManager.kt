/*
 * Loads a saved BaseUserInfo on a background thread and exposes it through getUserInfo. init reads
 * the "loginData" file under filesDir with a key from the "wx_sp_db" preferences, parses it with
 * Gson, and assigns dataInfo directly without posting to LiveData. Until that thread finishes, or
 * after any read or parse failure, getUserInfo returns null.
 */
package com.dratalor.commondata

import android.content.Context
import app.thread.newThread
import com.google.gson.Gson
import com.dratalor.commondata.bean.BaseUserInfo
import java.io.File

object LoginDataManager : BaseDataManager<BaseUserInfo>("loginData") {

    fun init() {
        newThread {
            val context = getContext()
            var userInfo: BaseUserInfo? = null
            try {
                var secureKey = context.getSharedPreferences("wx_sp_db", Context.MODE_PRIVATE)
                    .getString(saveName, "")

                if (secureKey == null) secureKey = ""
                val filePath = File(context.filesDir, saveName).absolutePath
                val objectData = store.readObjectFromFile(filePath, secureKey)
                if (!objectData.isNullOrEmpty()) {
                    userInfo = Gson().fromJson(objectData, BaseUserInfo::class.java)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dataInfo = userInfo
        }
    }


    fun getUserInfo(): BaseUserInfo? {
        return dataInfo
    }

}
