package localdata

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.dratalor.commondata.AesCipher
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 本地数据管理器
 */
class LocalDataHelper {
    private val TAG = "LocalDataHelper"

    /**
     * 将对象写入指定文件
     * @param obj 要写入的对象
     * @param filePath 文件路径
     * @param secureKey 安全密钥
     * @return true once the encrypted object is in the file
     */
    private fun <T> writeObjectToFile(
        obj: T,
        filePath: String,
        secureKey: String,
    ): Boolean {
        try {
            // A UUID from saveObject has 36 characters and is cut to its first 16: 8 hex digits, a
            // hyphen, 4 hex digits, a hyphen and 2 hex digits.
            val encryptKey = truncateKey(secureKey)
            val json = Gson().toJson(obj)
            val safeData = AesCipher.encrypt(json,encryptKey)
            // A failed encryption gives "", and nothing is written.
            if (safeData.isEmpty()) return false
            val content = safeData.toByteArray()
            Log.d(TAG, "writeObjectToFile safeData:$safeData")
            val file = File(filePath)
            // If the path has no parent directory, the method returns silently and nothing is
            // written.
            val parentFile = file.parentFile ?: return false
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.write(content)
            fileOutputStream.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 删除本地数据
     * @param context 上下文
     * @param saveName 保存名称
     */
    fun deleteSaved(
        context: Context,
        saveName: String,
    ) {
        try {
            val sharedPreferences = context.getSharedPreferences("wx_sp_db", Context.MODE_PRIVATE)
            // Putting null removes the entry, so a later read finds no stored key for this name.
            sharedPreferences.edit().putString(saveName, null).apply()
            val fileCacheFile = File(context.filesDir, saveName)
            if (fileCacheFile.exists()) {
                fileCacheFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 读取本地数据
     * @param context 上下文
     * @param saveName 保存名称
     * @return 缓存的字符串
     */
    fun readSaved(
        context: Context,
        saveName: String,
    ): String? {
        try {
            val sharedPreferences = context.getSharedPreferences("wx_sp_db", Context.MODE_PRIVATE)
            // The key lives in preferences and the encrypted file under filesDir, both under the
            // same saveName.
            val key = sharedPreferences.getString(saveName, "")
            val fileCacheFilePath = File(context.filesDir, saveName).absolutePath
            return readObjectFromFile(fileCacheFilePath, key ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 从文件读取对象
     * @param filePath 文件路径
     * @param secureKey 安全密钥
     * @return 读取的字符串
     */
    fun readObjectFromFile(
        filePath: String,
        secureKey: String,
    ): String? {
        try {
            val file = File(filePath)
            // A missing file gives null before any key handling.
            if (!file.exists()) {
                return null
            }
            val decryptKey = truncateKey(secureKey)
            val safeData = String(file.readBytes())
            Log.d(TAG, "readObjectFromFile safeData:$safeData")

            return AesCipher.decrypt(safeData, decryptKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 保存对象到文件
     * @param context 上下文
     * @param obj 要保存的对象
     * @param saveName 保存名称
     */
    fun <T> saveObject(
        context: Context,
        obj: T,
        saveName: String,
    ) {
        try {
            val sharedPreferences = context.getSharedPreferences("wx_sp_db", Context.MODE_PRIVATE)
            // A fresh random key is made on every save, so each rewrite of the file also replaces
            // its stored key. A failed write keeps the old key, which still reads the old file.
            val key = UUID.randomUUID().toString()
            val fileCacheFilePath = File(context.filesDir, saveName).absolutePath
            if (writeObjectToFile(obj, fileCacheFilePath, key)) {
                sharedPreferences.edit().putString(saveName, key).apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun truncateKey(key: String): String {
        // Keys of 16 characters or fewer pass through unchanged.
        return if (key.length > 16) {
            key.substring(0, 16)
        } else {
            key
        }
    }

    companion object {


    }
}
