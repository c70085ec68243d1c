/*
 * Keeps an app-wide map in memory, plus a persisted map loaded from the "globalPersistData" file.
 * init reads that file on a background thread, passing a key read from the "wx_sp_db" preferences
 * under the same name, and parses the JSON into persistData. persistStore is shared with the save
 * and clear actions. Any failure leaves persistData null.
 */
package com.dratalor.commondata

import android.content.Context
import app.thread.newThread
import com.google.gson.Gson
import java.io.File
import localdata.LocalDataHelper

object GlobalDataManager {

    val persistStore = LocalDataHelper()

    private val globalData: MutableMap<String, Any> = LinkedHashMap()

    private var persistData: MutableMap<String, Any>? = null

    fun init() {
        newThread {
            val context = CommonDataManager.getInstance().getContext() ?: return@newThread
            var loadedData: MutableMap<String, Any>? = null
            try {
                val saveName = "globalPersistData"
                var secureKey = context.getSharedPreferences("wx_sp_db", Context.MODE_PRIVATE)
                    .getString(saveName, "")

                if (secureKey == null) secureKey = ""
                val filePath = File(context.filesDir, saveName).absolutePath
                val objectData = persistStore.readObjectFromFile(filePath, secureKey)
                if (!objectData.isNullOrEmpty()) {
                    // Gson parses into a generic Map, so JSON numbers come back as Double values.
                    loadedData = Gson().fromJson(objectData, Map::class.java) as MutableMap<String, Any>
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            persistData = loadedData
        }
    }


}
