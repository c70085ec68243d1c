/*
 * Follows the same load pattern for VipInfo stored under "vipData". init reads and parses the file
 * on a background thread and assigns dataInfo without notifying observers. getVipInfo reads that
 * value back and returns null until loading finishes, or after any read or parse failure.
 */
package com.dratalor.commondata

import account.VipInfo
import android.content.Context
import app.thread.newThread
import com.google.gson.Gson
import java.io.File

object VipDataManager : BaseDataManager<VipInfo>("vipData") {

    fun init() {
        newThread {
            val context = getContext()
            var vipInfo: VipInfo? = null
            try {
                var secureKey = context.getSharedPreferences("wx_sp_db", Context.MODE_PRIVATE)
                    .getString(saveName, "")

                if (secureKey == null) secureKey = ""
                val filePath = File(context.filesDir, saveName).absolutePath
                val objectData = store.readObjectFromFile(filePath, secureKey)
                if (!objectData.isNullOrEmpty()) {
                    vipInfo = Gson().fromJson(objectData, VipInfo::class.java)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dataInfo = vipInfo
        }
    }


    fun getVipInfo(): VipInfo? {
        return dataInfo
    }

}
