/*
 * Resolves file-system paths for the app: a cached storage root, a download directory, and
 * conversion of picker and provider Uris into absolute paths, plus helpers for the picker and for
 * listing files. getFilePathFromUri does the main work. It tries the Uri path as a real file
 * first, then document-provider authorities, then known content path prefixes joined to
 * getRootPath, and finally a _data column query through getDataColumn. Paths built from content
 * prefixes must stay inside the canonical root, as checked by isUnderRootPath. The root is
 * computed once and kept in a static field that the path-building methods share.
 */
package com.pelnemex.lightpdf.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.StoragePath;
import com.pelnemex.lightpdf.GlobalApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.RequestCallback;
import http.HttpClientFactory;

/**
 * 文件工具类
 **/
public class FileUtils {
    /**
     * Cache for getRootPath; an empty value means not resolved yet, so the lookup runs on the next
     * call and its result is then reused for the life of the process.
     */
    private static String rootPath = "";
    /**
     * Public and mutable; read only by the last fallback in getDownloadDirectory.
     */
    public static String downloadDirName = "Download";

    /**
     * 确保文件目录存在，不存在则创建
     *
     * @param dirPath 文件路径
     * @return 是否新建了目录
     */
    public static boolean ensureDirectory(String dirPath) {
        File file = new File(dirPath);
        // Returns false both when the directory already exists and when mkdirs fails, so false
        // does not mean the directory is missing.
        if (!file.exists()) {
            //文件夹不存在，则创建文件夹
            return file.mkdirs();
        }
        return false;
    }

    /**
     * 批量删除文件
     *
     * @param filePathList 文件路径列表
     * @return 是否成功
     */
    public static boolean deleteFiles(List<String> filePathList) {
        // A null or empty list counts as failure.
        if (filePathList == null || filePathList.size() == 0) {
            return false;
        }

        // Missing files are skipped; the loop stops at the first file that cannot be deleted, so
        // earlier files stay deleted and later ones are untouched.
        for (String filePath : filePathList) {
            File file = new File(filePath);
            if (file.exists()) {
                if (!file.delete()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void fetchWithCallback(String url, RequestCallback callback) {
        // The request is queued and its result reaches callback, so this method returns before any
        // response arrives.
        HttpClientFactory.get().url(url).build().enqueue(callback);
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     * @param selection     (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = {
                column
        };

        Log.d("file---", "getDataColumn uri:" + uri);
        try {
            // Only the _data column is requested, and it is read from the first row; a null or
            // empty cursor gives null.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException is caught, such as from getColumnIndexOrThrow when the
            // provider has no _data column; other exceptions propagate to the caller.
            Log.e("file---", ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on every path, including the early return
            // inside try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getDownloadDirectory(Context context) {
        File file = null;
        // From Android 10 on, the app-specific downloads directory is used; before that, the
        // shared public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        if (file != null) {
            if (file.exists()) {
                return file.getAbsolutePath();
            } else {
                // The mkdirs result is ignored, so the path is returned even if creation failed.
                FileUtils.ensureDirectory(file.getAbsolutePath());
                return file.getAbsolutePath();
            }
        }
        // Reached only when the File is null; unlike the other branches, this path ends with a
        // separator, e.g. root + "/Download/".
        return getRootPath() + File.separator + downloadDirName + File.separator;
    }

    /**
     * 文件格式
     *
     * @param filename
     * @return
     */
    public static String getFileType(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        // Suffixes are matched without a dot: "Report.DOCX" lowercases to "report.docx" and gives
        // "word", and a name like "mypdf" also gives "pdf"; unmatched names give "".
        String lowerName = filename.toLowerCase();
        if (lowerName.endsWith("pdf")) {
            return "pdf";
        } else if (lowerName.endsWith("doc") || lowerName.endsWith("docx")) {
            return "word";
        } else if (lowerName.endsWith("xls") || lowerName.endsWith("xlsx") || lowerName.endsWith("xlsm")) {
            return "excel";
        } else if (lowerName.endsWith("ppt") || lowerName.endsWith("pptx")) {
            return "ppt";
        } else if (lowerName.endsWith("jpg") || lowerName.endsWith("jpeg")) {
            return "jpg";
        } else if (lowerName.endsWith("png")) {
            return "png";
        }
        return "";
    }

    public static String getFilePathFromUri(Context context, Uri uri) throws Exception {
        String selection, subPath = null;
        Uri contentUri = null;
        Logger.d("file---", "path:" + uri.getPath());
        Logger.d("file---", "getAuthority:" + uri.getAuthority());
        if (context == null) {
            return null;
        }
        // A Uri whose path already names an existing file is returned directly, before any
        // provider lookup.
        File file = new File(uri.getPath());
        if (file.exists()) {
            return file.getPath();
        }
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                Logger.d("file---", "isExternalStorageDocument");
                final String docId = DocumentsContract.getDocumentId(uri);
                // e.g. id "primary:Download/a.pdf" gives the external storage directory +
                // "/Download/a.pdf"; other volumes fall through to the final null.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    if (split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
            } else if (isDownloadsDocument(uri)) {
                Logger.d("file---", "isDownloadsDocument");
                String docId = DocumentsContract.getDocumentId(uri);
                Logger.d("file---", "id:" + docId);
                // "raw:" ids carry the file path itself after the four-character prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }

                try {
                    // A plain numeric id is the download's own id; "msf:<id>" names a MediaStore row.
                    if (!docId.contains(":")) {
                        // Long.parseLong throws for a non-numeric id; that exception, like any
                        // other in this block, is caught below and the method returns null.
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                    }
                    // e.g. "msf:123" queries the external Files table with _id = 123.
                    String mediaId = docId.split(":")[1];
                    String[] selectionArgs = new String[]{mediaId};
                    contentUri = MediaStore.Files.getContentUri("external");
                    selection = "_id=?";
                    return getDataColumn(context, contentUri, selection, selectionArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isMediaDocument(uri)) {
                Logger.d("file---", "isMediaDocument");
                final String docId = DocumentsContract.getDocumentId(uri);
                // e.g. "image:45" selects the Images table and queries _id = 45; the id must
                // contain a colon, or split[1] throws.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if ("document".equals(type)) {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            Logger.d("file---", "content");
            // Order matters: "/external" is also a prefix of "/external_files",
            // "/external_primary" and "/external_storage_root", so those checks must run before
            // isExternalPath. Each substring length equals its prefix length.
            if (isFilesRootPath(uri)) {
                // "/files_root" is 11 characters, so "/files_root/x.pdf" becomes
                // "/Android/data/<package>/x.pdf", which is later joined to the root.
                subPath = "/Android/data/" + context.getPackageName() + uri.getPath().substring(11);
            } else if (isExternalStorageRootPath(uri)) {
                subPath = uri.getPath().substring(22);
            } else if (isRootPath(uri)) {
                subPath = uri.getPath().substring(5);
            } else if (isExternalFilesPath(uri)) {
                // e.g. "/external_files/Download/a.pdf" becomes "/Download/a.pdf", and then root +
                // "/Download/a.pdf".
                subPath = uri.getPath().substring(15);
            } else if (isExternalPrimaryPath(uri)) {
                // The last path segment is used as the _id and queried against the same Uri, so
                // subPath here is a full path rather than a suffix.
                String[] split = uri.getPath().split("/");
                String[] selectionArgs = new String[]{split[split.length - 1]};
                subPath = getDataColumn(context, uri, "_id=?", selectionArgs);
            } else if (isExternalPath(uri)) {
                subPath = uri.getPath().substring(9);
            } else if (isQQBrowserPath(uri)) {
                subPath = uri.getPath().substring(10);
            }
            Logger.d("file---", "subPath:" + subPath);
            // A subPath that already starts with the root is kept as it is; otherwise the root is
            // prefixed. Either way, a path that canonicalises outside the root gives null, and
            // getCanonicalPath may throw IOException out of this method.
            if (!TextUtils.isEmpty(subPath)) {
                if (subPath.startsWith(getRootPath())) {
                    return isUnderRootPath(subPath) ? subPath : null;
                } else {
                    Logger.d("file---", "root + subPath:" + getRootPath() + subPath);
                    String fullPath = getRootPath() + subPath;
                    return isUnderRootPath(fullPath) ? fullPath : null;
                }
            } else {
                // No known prefix matched, so the provider's _data column is tried on the Uri
                // itself.
                return getDataColumn(context, uri, null, null);
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            Logger.d("file---", "file");
            // A file: Uri is returned as its path without an existence check.
            return uri.getPath();
        }

        return null;
    }

    private static boolean isUnderRootPath(String path) throws java.io.IOException {
        // Canonical paths resolve ".." and symbolic links, so root + "/../x" does not pass.
        String root = new File(getRootPath()).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Comparing against the root plus a separator keeps a sibling such as "/a/b0" from
        // matching the root "/a/b".
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return target.equals(root) || target.startsWith(prefix);
    }

    public static String getRootPath() {
        // Lookup order: primary external storage, then the first secondary storage, then the app's
        // files directory.
        if (TextUtils.isEmpty(rootPath)) {
            rootPath = StoragePath.getExternalStorageDirectory();
            if (TextUtils.isEmpty(rootPath)) {
                if (StoragePath.getSecondaryStorageDirectory().size() > 0) {
                    rootPath = StoragePath.getSecondaryStorageDirectory().get(0);
                }
            }
            if (TextUtils.isEmpty(rootPath)) {
                rootPath = StoragePath.getFilesDirectory(GlobalApplication.getAppContext()).getAbsolutePath();
            }
        }
        return rootPath;
    }

    /**
     * @param activity
     * @param requestCode
     * @param mimeType    "application/pdf" 或 "*\/*" 或 null 或 ""
     */
    public static void openFilePicker(Activity activity, int requestCode, String mimeType) {
        // A null or empty mimeType falls back to any type.
        String type = "*/*";
        if (!TextUtils.isEmpty(mimeType)) {
            type = mimeType;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        // CATEGORY_OPENABLE limits choices to content that can be opened as a stream; the picked
        // Uri comes back in onActivityResult with requestCode.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    public static File[] listFiles(String path) {
        // Returns null when path is not a directory or cannot be read; buildFileInfoList accepts
        // that null.
        return new File(path).listFiles();
    }

    public static List<Map<String, Object>> buildFileInfoList(File[] files) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (files == null || files.length == 0) {
            return list;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (File file : files) {
            // Files removed since they were listed are skipped.
            if (file.exists()) {
                Map<String, Object> item = new HashMap<>();
                item.put("fileName", file.getName());
                String date = format.format(new Date(file.lastModified()));
                // "createDate" is filled from lastModified, not from a creation time.
                item.put("createDate", date);
                long fileSize = file.length();
                // The size is in bytes, boxed as a Long.
                item.put("fileSize", fileSize);
                //加入文件路径
                item.put("filePath", file.getAbsolutePath());
                list.add(item);
            }
        }

        return list;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalPath(Uri uri) {
        return uri.getPath().startsWith("/external");
    }

    private static boolean isExternalFilesPath(Uri uri) {
        return uri.getPath().startsWith("/external_files");
    }

    private static boolean isExternalPrimaryPath(Uri uri) {
        return uri.getPath().startsWith("/external_primary");
    }

    private static boolean isExternalStorageRootPath(Uri uri) {
        return uri.getPath().startsWith("/external_storage_root");
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isInAppDataDir(String path) {
        if (path == null)
            return false;
        // A plain string prefix test against root + "/Android/data/" + package name; a path
        // written with a different mount form of the same directory will not match.
        String androidDataPath = getRootPath() + "/Android/data/" + GlobalApplication.getAppContext().getPackageName();
        return path.startsWith(androidDataPath);
    }

    private static boolean isQQBrowserPath(Uri uri) {
        return uri.getPath().startsWith("/QQBrowser");
    }

    private static boolean isRootPath(Uri uri) {
        return uri.getPath().startsWith("/root");
    }

    private static boolean isFilesRootPath(Uri uri) {
        return uri.getPath().startsWith("/files_root");
    }

    public static void openAllFilesPicker(Activity activity, int requestCode) {
        openFilePicker(activity, requestCode, "");
    }

    public static void openPath(Context context, String path) {
        FileLauncher.openFileAtPath(context, path);
    }
}
