/*
 * Orders files for listings: directories before regular files, and same kinds by name ignoring
 * case, so folder "b" precedes "a.pdf" and "Alpha.pdf" precedes "beta.pdf".
 */
package com.pelnemex.lightpdf.utils;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        if (lhs == rhs) {
            return 0;
        }
        if (lhs.isDirectory() && rhs.isFile()) {
            return -1;
        }
        if (lhs.isFile() && rhs.isDirectory()) {
            return 1;
        }

        // Entries that are neither file nor directory, such as missing paths, are ordered by name
        // alone.
        String lhsName = lhs.getName();
        String rhsName = rhs.getName();
        return lhsName.compareToIgnoreCase(rhsName);
    }
}
