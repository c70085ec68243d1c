/*
 * Builds and splits file paths and finds a free name for a new file. getNExistsPath rebuilds names
 * from the two name-splitting helpers, adding a counter.
 */
package com.pelnemex.common.storage;

import java.io.File;

public class FileUtil {

    public static String makePath(String dir, String name) {
        // Avoids a doubled separator: "dir/" and "dir" both give "dir/a" for "a".
        return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
    }

    /** The file's path if nothing is there yet, else the first free "name(n).ext" beside it. */
    public static String getNExistsPath(File file) {
        if (!file.exists()) return file.getAbsolutePath();
        String parent = file.getParent();
        String base = getNameFromFilename(file.getName());
        String ext = getExtFromFilename(file.getName());
        // Counts up with no limit until a name is free. Example: with a.pdf and a(1).pdf present,
        // the result is a(2).pdf.
        for (int n = 1; ; n++) {
            File candidate = new File(parent, base + "(" + n + ")" + (ext.isEmpty() ? "" : "." + ext));
            if (!candidate.exists()) return candidate.getAbsolutePath();
        }
    }

    public static String getNameFromFilepath(String path) {
        int slash = path.lastIndexOf(File.separatorChar);
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** The name without its extension. */
    public static String getNameFromFilename(String name) {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading-dot name such as ".nomedia" whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension without the dot, or "". */
    public static String getExtFromFilename(String name) {
        int dot = name.lastIndexOf('.');
        // A trailing dot, as in "a.", or only a leading dot gives no extension.
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }
}
