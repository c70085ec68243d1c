/*
 * Helpers for preparing object storage uploads: extending callback bodies, naming files and
 * splitting request lists into chunks of at most MAX_PER_BATCH. toAuthJson builds the
 * authorization body from the file names of the first chunk only, with the product id from
 * AppConfig. getBatches splits with the same size, so its first batch holds exactly the names sent
 * by toAuthJson.
 */
package com.pelnemex.common.oss.helper

import android.text.TextUtils
import com.pelnemex.common.business.api.AppConfig
import com.pelnemex.common.network.UrlUtil
import com.pelnemex.common.oss.data.PutRequestModel
import com.pelnemex.common.storage.FileUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

object OssUtil {

    private const val MAX_PER_BATCH = 10

    /**
     * 扩展 Cloud 预留的额外参数，返回值中将带回这些参数
     *
     * @param callbackParams map 中的 key 和 value 需要是英文或阿拉伯字符，不可以是符号
     * @return 如：extendKeyA=xxxx&extendKeyB=yyyy
     */
    @JvmStatic
    fun addCustomParams(callbackBody: String, callbackParams: Map<String, String>?): String {
        // A null or empty map returns the body unchanged; otherwise each pair is appended as
        // &key=value, with only the value URL-encoded.
        var finalCallbackBody = callbackBody
        if (!callbackParams.isNullOrEmpty()) {
            val tempParams = StringBuilder(callbackBody)
            for ((key, value) in callbackParams) {
                tempParams.apply {
                    append("&")
                    append(key)
                    append("=")
                    append(UrlUtil.urlEncode(value))
                }
            }
            finalCallbackBody = tempParams.toString()
        }
        return finalCallbackBody
    }

    @JvmStatic
    fun captureUserId(callbackBody: String?): String? {
        var userId: String? = null
        if (!callbackBody.isNullOrEmpty()) {
            // Takes the second comma-separated field, so "a,42,b" gives "42"; null, empty or
            // comma-free input gives null.
            val values = callbackBody.split(",")
            if (values.size > 1) {
                userId = values[1]
            }
        }
        return userId
    }

    /**
     * 生成随机文件名
     */
    @JvmStatic
    fun createRandomFileName(extensionName: String): String {
        // "jpg" gives a UUID plus ".jpg", ".jpg" is kept as is, and "" gives a UUID plus
        // ".unknown".
        return run {
            if (TextUtils.isEmpty(extensionName)) {
                ".unknown"
            } else if (!extensionName.startsWith(".")) {
                ".$extensionName"
            } else {
                extensionName
            }
        }.let { UUID.randomUUID().toString() + it }
    }

    /**
     * 从文件路径获取文件扩展名，可能会带.
     */
    @JvmStatic
    fun getFileExtension(filePath: String): String {
        // Cuts at the first dot of the file name, so "/data/com.app/a.tar.gz" gives ".tar.gz"; no
        // dot gives "".
        val index = filePath.indexOf('.', filePath.lastIndexOf('/') + 1)

        return if (index > -1) {
            filePath.substring(index, filePath.length)
        } else {
            ""
        }
    }

    /**
     * 从文件路径中获取文件名
     */
    @JvmStatic
    fun getFileName(filePath: String): String {
        // Falls back to a UUID name ending in ".unknown" when FileUtil yields an empty name.
        return FileUtil.getNameFromFilepath(filePath).takeIf {
            !TextUtils.isEmpty(it)
        } ?: (UUID.randomUUID().toString() + ".unknown")
    }

    /**
     * 重复的文件添加（1）
     */
    @JvmStatic
    fun renameDuplicates(fileName: String, existingFileNameList: List<String>): String {
        var duplicateIndex = 1
        var candidateName: String = fileName
        // Each pass rebuilds from the original name as the FileUtil base name + " (n)." + its
        // extension, with n counting up from 1 until no listed name matches.
        while (existingFileNameList.contains(candidateName)) {
            candidateName =
                FileUtil.getNameFromFilename(fileName) + " (" + duplicateIndex + ")." + FileUtil.getExtFromFilename(
                    fileName
                )
            duplicateIndex++
        }

        return candidateName
    }

    @JvmStatic
    fun toAuthJson(requestModelList: List<PutRequestModel>): String {
        val perBatchList = requestModelList.chunked(MAX_PER_BATCH)
        // An empty list has no first chunk, so this index throws; with more than ten requests only
        // the first ten file names are sent.
        val firstBatch = perBatchList[0]
        val fileNames = JsonArray()
        firstBatch.forEach {
            fileNames.add(it.fileName)
        }
        val jsonObject = JsonObject()
        jsonObject.add("filenames", fileNames)
        jsonObject.addProperty("product_id", AppConfig.meta().proId)

        return jsonObject.toString()
    }

    @JvmStatic
    fun getBatches(requestModelList: List<PutRequestModel>): List<List<PutRequestModel>> {
        // For example, 23 requests give batches of 10, 10 and 3.
        return requestModelList.chunked(MAX_PER_BATCH)
    }
}
