/*
 * Reads entries from Android's MediaStore Files table and turns each cursor row into a FileModel.
 * The constructor picks the internal or external volume URI through selectStorage, and
 * findByExtensions builds a case-insensitive LIKE selection with buildExtensionClause, then hands
 * it to the inherited query with newest-modified-first ordering. parseCursor maps one row: it
 * returns null for directories and otherwise fills existence, deletability, size, name and
 * extension, checking the file on disk where the columns leave gaps. EXTENSIONS_BY_CATEGORY gives
 * callers the extension list for each category.
 */
package com.melvovan.odbc.dao.impl;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.melvovan.odbc.model.FileModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import nb.BaseCursorDao;
import ob.FileNameUtils;

public class FileDaoImpl extends BaseCursorDao<FileModel> {

    /**
     * Filled once when the class loads; callers look up an array here and pass it to
     * findByExtensions.
     */
    public static final HashMap<FileCategory, String[]> EXTENSIONS_BY_CATEGORY = new HashMap<>();

    static {
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Doc, new String[]{"doc", "docx"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Ppt, new String[]{"ppt", "pptx"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Xls, new String[]{"xls", "xlsx"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Txt, new String[]{"txt"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Pdf, new String[]{"pdf"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Epub, new String[]{"epub"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Zip, new String[]{"zip", "rar", "7z", "gz"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Apk, new String[]{"apk"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Chm, new String[]{"chm"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Html, new String[]{"html", "htm"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Cbc, new String[]{"cbc"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Cbr, new String[]{"cbr"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Cbz, new String[]{"cbz"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Djvu, new String[]{"djvu"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Fb2, new String[]{"fb2"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Lit, new String[]{"lit"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Lrf, new String[]{"lrf"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Mobi, new String[]{"mobi"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Odt, new String[]{"odt"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Pdb, new String[]{"pdb"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Pml, new String[]{"pml"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Prc, new String[]{"prc"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Rb, new String[]{"rb"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Rtf, new String[]{"rtf"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Snb, new String[]{"snb"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.Tcr, new String[]{"tcr"});
        EXTENSIONS_BY_CATEGORY.put(FileCategory.BigFile, new String[]{});
    }

    /**
     * selectStorage runs right after super(context), so contentUri is set before any query or
     * parseCursor uses it.
     */
    public FileDaoImpl(Context context, boolean isInternalMemory) {
        super(context);
        selectStorage(isInternalMemory);
    }

    // Builds a case-insensitive LIKE clause matching any of the given file extensions.
    public String buildExtensionClause(String[] extensions) {
        // Null or empty input yields null instead of an empty "()" clause.
        if (extensions == null || extensions.length == 0) {
            return null;
        }
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        for (int i = 0; i < extensions.length; i++) {
            selection.append(MediaStore.Files.FileColumns.DATA);
            // Each extension becomes a "_data LIKE ('%.ext') COLLATE NOCASE" term with single
            // quotes doubled, so {"doc","docx"} gives "(_data LIKE ('%.doc') COLLATE NOCASE OR
            // _data LIKE ('%.docx') COLLATE NOCASE)", which matches "/x/A.DOC" but not
            // "a.doc.bak".
            selection.append(" LIKE ('%." + String.valueOf(extensions[i]).replace("'", "''") + "') COLLATE NOCASE");
            // OR goes only between terms, never after the last one.
            if (i != extensions.length - 1) {
                selection.append(" OR ");
            }
        }
        selection.append(")");
        return selection.toString();
    }

    @Override
    public FileModel parseCursor(Cursor cursor) {
        FileModel fi = new FileModel();
        // getColumnIndexOrThrow throws if the id, display name, data, size or date columns are
        // missing from the cursor.
        fi.mID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));

        fi.mShowName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));

        fi.mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));

        // Integer.valueOf parses the string id; if that fails, for example on a null id or one
        // beyond int range, the trace is printed, mContentUri stays unset and the rest of the row
        // is still filled.
        try {
            fi.mContentUri = ContentUris.withAppendedId(contentUri,
                    Integer.valueOf(fi.mID));
        } catch (Exception e) {
            e.printStackTrace();
        }

        fi.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));

        fi.mModifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));

        fi.mAddedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));

        // The MIME type column is optional: getColumnIndex returns -1 when it is absent, and mType
        // is then left untouched.
        final int idxMimeType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
        if (idxMimeType > -1) {
            fi.mType = cursor.getString(idxMimeType);
        }

        // A null path becomes "" before new File is called; an empty path is neither a directory
        // nor an existing file, so such a row comes back with bExist false.
        if (null == fi.mPath) {
            fi.mPath = "";
        }
        File file = new File(fi.mPath);
        // Directories are dropped by returning null, so callers of parseCursor must handle null;
        // past this check bDirectory is always false.
        if (file.isDirectory()) {
            return null;
        }
        fi.bDirectory = file.isDirectory();
        if (file.exists()) {
            fi.bExist = true;
            fi.bCanDelete = true;
            // A stored size of 0 or less is replaced by the length on disk, and only when the file
            // exists.
            if (fi.mSize <= 0) {
                fi.mSize = file.length();
            }
        } else {
            fi.bExist = false;
            fi.bCanDelete = false;
        }

        // If FileNameUtils reports the display name empty, a name taken from the path is used
        // instead; the extension is read from the path only when the path is not empty.
        if (FileNameUtils.isEmpty(fi.mShowName)) {
            fi.mShowName = FileNameUtils.getFileName(fi.mPath);
        }

        if (!FileNameUtils.isEmpty(fi.mPath)) {
            fi.mExt = FileNameUtils.getExtension(fi.mPath);
        }
        return fi;
    }


    public List<FileModel> findByExtensions(String[] extensions) {
        // Null or empty input returns null rather than an empty list, and no query runs.
        if (extensions == null || extensions.length < 1) {
            return null;
        }
        // The sort string orders rows by modification date, newest first; the other two arguments
        // are passed as null.
        return query(null, buildExtensionClause(extensions), null, MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");
    }

    /**
     * Replacing contentUri changes which volume later queries read and which base parseCursor uses
     * to build each row's content URI.
     */
    public void selectStorage(boolean isInternalMemory) {
        if (isInternalMemory) {
            setContentUri(MediaStore.Files.getContentUri("internal"));
        } else {
            setContentUri(MediaStore.Files.getContentUri("external"));
        }
    }

    /**
     * Other has no entry in EXTENSIONS_BY_CATEGORY, so looking it up gives null, and BigFile maps
     * to an empty array, which findByExtensions turns into a null result.
     */
    public enum FileCategory {
        Doc,
        Ppt,
        Xls,
        Txt,
        Pdf,
        Epub,
        Zip,
        Apk,
        Chm,
        Html,
        Cbc,
        Cbr,
        Cbz,
        Djvu,
        Fb2,
        Lit,
        Lrf,
        Mobi,
        Odt,
        Pdb,
        Pml,
        Prc,
        Rb,
        Rtf,
        Snb,
        Tcr,
        Other,
        BigFile
    }
}
