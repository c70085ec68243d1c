/*
 * Resolves a file name and extension for an Android Uri. Content Uris go through the
 * ContentResolver, using a display name query and a MIME type mapped to an extension. File Uris go
 * through their path. Any other case falls back to a random UUID name carrying whatever extension
 * can be resolved.
 */
package com.pelnemex.common.oss.helper

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.net.toFile
import java.io.File
import java.util.UUID

object FileUriUtil {

    /**
     * get the file extension
     */
    @JvmStatic
    fun getFileExtension(context: Context, uri: Uri?): String {
        // A null Uri gives "" at once; a resolved extension gets a leading dot, so MIME type
        // image/png gives ".png", and an unknown type gives "".
        val fileType: String? = if (uri == null) {
            return ""
        } else if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val mime = MimeTypeMap.getSingleton()
            mime.getExtensionFromMimeType(context.contentResolver.getType(uri))
        } else {
            // Non-content schemes are read through the path, rebuilt as a file Uri for
            // MimeTypeMap; a Uri without a path gives "".
            uri.path?.let {
                val file = File(it)
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
            } ?: ""
        }

        return if (fileType.isNullOrEmpty()) "" else ".$fileType"
    }

    /**
     * get the file name, or a random one when it can't be resolved
     */
    @JvmStatic
    fun getFileName(context: Context, fileUri: Uri): String {
        return when (fileUri.scheme) {
            ContentResolver.SCHEME_CONTENT -> {
                // A content Uri whose display name can't be read gets a random name instead.
                return queryDisplayName(context, fileUri)
                    ?: generateRandomFileName(context, fileUri)
            }

            ContentResolver.SCHEME_FILE -> {
                return fileUri.toFile().name
            }

            else -> {
                generateRandomFileName(context, fileUri)
            }
        }
    }

    @SuppressLint("Range")
    @JvmStatic
    private fun queryDisplayName(context: Context, uri: Uri): String? {
        var displayName: String? = null
        try {
            val returnCursor = context.contentResolver.query(uri, null, null, null, null, null)
            returnCursor?.use {
                // On an empty cursor getString throws, and the catch below turns that into a null
                // result.
                it.moveToFirst()
                val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Providers without a display name column fail this check and leave the name null.
                if (columnIndex >= 0 && columnIndex < it.columnCount) {
                    displayName = it.getString(columnIndex)
                }
            }
            return displayName
        } catch (e: Exception) {
            // a failed query just leaves the name unresolved
        }
        return displayName
    }

    @JvmStatic
    private fun generateRandomFileName(context: Context, uri: Uri): String {
        // Gives a UUID followed by an extension such as ".pdf", or the bare UUID when none
        // resolves.
        return "${UUID.randomUUID()}${getFileExtension(context, uri)}"
    }
}
