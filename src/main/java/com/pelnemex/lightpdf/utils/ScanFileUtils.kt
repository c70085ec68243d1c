/*
 * Collects the files of one ScanType from several places and hands them to an IFileDataUpdate
 * listener. getAllFiles launches a coroutine on the main scope and runs each source in turn
 * through withContext on the IO dispatcher. The sources are a MediaStore query plus a top-level
 * scan of the download directory, then fixed WeChat and QQ folders, then DingTalk and WhatsApp
 * path filters over the first result. The first three are joined in the shared companion list
 * scanResults before the listener is called. The extensions for each type are kept in two parallel
 * places, the when in queryFilesByType and getExtensionsByType, so they must be changed together.
 */
package com.pelnemex.lightpdf.utils

import android.content.Context
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import callback.IFileDataUpdate
import com.pelnemex.filescan.model.ScanType
import com.pelnemex.lightpdf.bean.FileEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScanFileUtils {

    /**
     * All state and functions live here and the class has no members of its own, so callers use
     * ScanFileUtils.getAllFiles directly.
     */
    companion object {

        /**
         * Shared by every caller; only getAllFiles writes to it, from its coroutine on the main
         * dispatcher.
         */
        private val scanResults = ArrayList<FileEntity>()
        /**
         * Returns the live shared list, not a copy; each getAllFiles call clears and refills
         * it.
         */
        fun getScanResults() = scanResults

        /**
         * Returns the MediaStore rows whose MIME type matches the type's extensions, then the
         * matching download-directory files, all sorted newest first. A null type leaves selection
         * null, so the query takes every row of the files table, while the local scan gets no
         * extensions and adds nothing.
         */
        private fun queryFilesByType(context: Context, type: ScanType?): List<FileEntity> {
            val resultList = mutableListOf<FileEntity>()

            val resolver = context.contentResolver
            val tableUri = MediaStore.Files.getContentUri("external")
            val projections = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.TITLE
            )

            // Each extension needs one "= ?" placeholder joined by "or". For example, WORLD has
            // three placeholders for doc, docx and dotx, so the placeholder count must match
            // selectData's size.
            var selection: String? = null
            val selectData = ArrayList<String>()
            when (type) {
                ScanType.PDF -> {
                    selection = MediaStore.Files.FileColumns.MIME_TYPE + "= ? "
                    selectData.add("pdf")
                }
                ScanType.WORLD -> {
                    selection = MediaStore.Files.FileColumns.MIME_TYPE + "= ?  or " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " = ?  or " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " = ? "
                    selectData.add("doc")
                    selectData.add("docx")
                    selectData.add("dotx")
                }
                ScanType.JPG -> {
                    selection = MediaStore.Files.FileColumns.MIME_TYPE + "= ? "
                    selectData.add("jpg")
                }
                ScanType.PNG -> {
                    selection = MediaStore.Files.FileColumns.MIME_TYPE + "= ? "
                    selectData.add("png")
                }
                ScanType.PPT -> {
                    selection = MediaStore.Files.FileColumns.MIME_TYPE + "= ?  or " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " = ? "
                    selectData.add("ppt")
                    selectData.add("pptx")
                }
                ScanType.EXCEL -> {
                    selection = MediaStore.Files.FileColumns.MIME_TYPE + "= ?  or " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " = ?  or " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " = ? "
                    selectData.add("xls")
                    selectData.add("xlsx")
                    selectData.add("xltx")
                }
                ScanType.IMAGE -> {
                    selection = MediaStore.Files.FileColumns.MIME_TYPE + "= ?  or "+ MediaStore.Files.FileColumns.MIME_TYPE +" = ?  or "+ MediaStore.Files.FileColumns.MIME_TYPE +" = ? "
                    selectData.add("jpg")
                    selectData.add("png")
                    selectData.add("jpeg")
                }
                null -> {}
            }

            // Extensions are turned into MIME types for the query; one with no mapping gives null,
            // which toString turns into the text "null". The raw extensions in selectData are what
            // scanLocalFiles matches against.
            val whereArgs = selectData.map {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it).toString()
            }.toTypedArray()
            // A null cursor returns the empty list at once, so the download directory is not
            // scanned either.
            val cursor = resolver.query(tableUri, projections, selection, whereArgs, "${MediaStore.Files.FileColumns._ID} ASC") ?: return resultList
            var lastId = 0

            while (cursor.moveToNext()){
                val id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                val title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE))
                // MediaStore entries take the TITLE column as their name, while local entries take
                // File.name.
                val fileEntity = FileEntity(
                    id,
                    title,
                    path
                )
                resultList.add(fileEntity)
            }

            cursor.close()

            // Local entries are numbered on from the last row's id, the highest as rows come by
            // ascending id. With last id 42 they get 43, 44 and so on; with no rows lastId stays 0
            // and they start at 1.
            resultList.lastOrNull()?.let {
                lastId = it.id
            }

            //local scan
            val localList = scanLocalFiles(context, selectData, lastId)
            resultList.addAll(localList)

            // sortedWith returns a new list ordered by ModifiedTimeComparator; resultList itself
            // is left in id order.
            return resultList.sortedWith(ModifiedTimeComparator())
        }

        /**
         * Lists only the top level of the download directory, without subfolders, and keeps
         * entries whose text after the last dot, lowercased, is in dataList. For example,
         * /x/Report.PDF yields "pdf". Ids run from lastId + 1 in listing order, and a missing
         * directory makes listFiles return null, giving an empty list.
         */
        private fun scanLocalFiles(context: Context, dataList: List<String>, lastId:Int): List<FileEntity>{

            val localResult = ArrayList<FileEntity>()
            var index = lastId + 1

            val directory = File(FileUtils.getDownloadDirectory(context))
            val files = directory.listFiles()

            if (files != null) {
                val matchedFiles = ArrayList<File>()
                for (one in files) {
                    // With no dot, lastIndexOf gives -1 and substring(0) is the whole lowercased
                    // path, which then has to equal an extension to match.
                    if (dataList.contains(one.path.substring(one.path.lastIndexOf(".") + 1).lowercase())) {
                        matchedFiles.add(one)
                    }
                }

                for (one in matchedFiles) {
                    val path = one.absolutePath
                    Log.d("TTTTTT", "test path:$path")
                    val entity = FileEntity(
                        index,
                        one.name,
                        path
                    )
                    localResult.add(entity)
                    index++
                }
            }

            return localResult
        }

        /**
         * Returns the same extension lists that queryFilesByType builds into selectData, for the
         * WeChat and QQ folder filters, and null for a null type.
         */
        private fun getExtensionsByType(type: ScanType?): Array<String>? {
            when (type) {
                ScanType.PDF -> {
                    return arrayOf("pdf")
                }
                ScanType.WORLD -> {
                    return arrayOf("doc", "docx", "dotx")
                }
                ScanType.IMAGE -> {
                    return arrayOf("jpg", "png","jpeg")
                }
                ScanType.JPG -> {
                    return arrayOf("jpg")
                }
                ScanType.PNG -> {
                    return arrayOf("png")
                }
                ScanType.PPT -> {
                    return arrayOf("ppt", "pptx")
                }
                ScanType.EXCEL -> {
                    return arrayOf("xls", "xlsx", "xltx")
                }
                null -> {}
            }
            return null
        }

        /**
         * Returns at once; the listener is called later on the main thread with the results of
         * this call.
         */
        fun getAllFiles(
            listener: IFileDataUpdate,
            context: Context,
            type: ScanType
        ) {
            // Cleared and refilled on the main thread once every IO call has returned, with no
            // suspension before the update, so an overlapping scan cannot add its files to this
            // one's.
            MainScope().launch {
                // The three sources run one after another, not in parallel. queryFilesByType
                // always returns a list, so targetFiles is not null here.
                val targetFiles = getAllTargetFiles(context, type)
                val wechatFiles = getWechatFiles(type)
                val qqFiles = getQQFiles(type)
                // The DingTalk and WhatsApp lists are case-sensitive path filters over the
                // MediaStore and download results only.
                val dingTalkFiles = if (targetFiles != null) getDingTalkFileList(targetFiles) else null
                val whatsAppFiles = if (targetFiles != null) getWhatsAppFileList(targetFiles) else null
                // The order is the sorted MediaStore and download list, then the WeChat list, then
                // the QQ list, the last two unsorted. Nothing removes a file that more than one
                // source returns.
                scanResults.clear()
                if (targetFiles != null) {
                    scanResults.addAll(targetFiles)
                }
                if (wechatFiles != null) {
                    scanResults.addAll(wechatFiles)
                }
                if (qqFiles != null) {
                    scanResults.addAll(qqFiles)
                }

                // Passes the combined list plus each source list.
                listener.onUpdate(
                    scanResults,
                    wechatFiles,
                    qqFiles,
                    dingTalkFiles,
                    whatsAppFiles,
                )
            }
        }

        /**
         * Moves the ContentResolver query and the directory listing off the main thread.
         */
        private suspend fun getAllTargetFiles(context: Context, type: ScanType?): List<FileEntity>? {
            return withContext(Dispatchers.IO) {
                queryFilesByType(context, type)
            }
        }

        /**
         * Runs on IO though it only loops in memory. Its input is the already sorted target list,
         * so the matches keep the newest-first order.
         */
        private suspend fun getDingTalkFileList(files: List<FileEntity>): List<FileEntity>? {
            return withContext(Dispatchers.IO) {
                val filterList = java.util.ArrayList<FileEntity>()
                for (one in files) {
                    if (one.path.contains("DingTalk")) {
                        filterList.add(one)
                    }
                }
                filterList
            }
        }

        /**
         * Works like getDingTalkFileList with "WhatsApp" as the substring, again keeping the
         * target list's order.
         */
        private suspend fun getWhatsAppFileList(files: List<FileEntity>): List<FileEntity>? {
            return withContext(Dispatchers.IO) {
                val filterList = java.util.ArrayList<FileEntity>()
                for (one in files) {
                    if (one.path.contains("WhatsApp")) {
                        filterList.add(one)
                    }
                }
                filterList
            }
        }

        /**
         * Lists one fixed QQ folder through FileListUtil, filtered by the type's extensions. The
         * three image types use the Pictures folder and every other type uses the app's receive
         * folder.
         */
        private suspend fun getQQFiles(type: ScanType?): List<FileEntity>? {
            return withContext(Dispatchers.IO) {
                try {
                    val fileFilter =
                        ExtensionFileFilter(getExtensionsByType(type))
                    // return@withContext leaves only the lambda, so the trailing null is reached
                    // only after an exception.
                    return@withContext FileListUtil.listFiles(
                        when (type) {
                            ScanType.IMAGE, ScanType.JPG, ScanType.PNG-> {
                                "/storage/emulated/0/Pictures/QQ"
                            }
                            else -> {
                                "/storage/emulated/0/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv"
                            }
                        }, fileFilter
                    )
                } catch (e: Exception) {
                    // Any exception is printed and the block yields null, which getAllFiles skips
                    // when merging.
                    e.printStackTrace()
                }
                null
            }
        }

        /**
         * Same shape as getQQFiles, choosing between the WeChat Pictures folder for image types
         * and the app's download folder otherwise.
         */
        private suspend fun getWechatFiles(type: ScanType?): List<FileEntity>? {
            return withContext(Dispatchers.IO) {
                try {
                    val fileFilter =
                        ExtensionFileFilter(getExtensionsByType(type))
                    return@withContext FileListUtil.listFiles(
                        when (type) {
                            ScanType.IMAGE, ScanType.JPG, ScanType.PNG-> {
                                "/storage/emulated/0/Pictures/WeiXin"
                            }
                            else -> {
                                "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download"
                            }
                        }, fileFilter
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }

        // Orders files by last modified time, newest first
        private class ModifiedTimeComparator : Comparator<FileEntity> {
            /**
             * The arguments are swapped to sort newest first. For example, lhs modified at 100 and
             * rhs at 200 gives compareValues(200, 100) > 0, so rhs comes first. File.lastModified
             * is 0 for a missing path, so such entries sort last.
             */
            override fun compare(lhs: FileEntity, rhs: FileEntity): Int {
                val t1 = File(rhs.path).lastModified()
                val t2 = File(lhs.path).lastModified()
                return compareValues(t1, t2)
            }
        }
    }
}
