/*
 * Accepts a file when its name ends with one of the given suffixes in all-lower or all-upper case,
 * for use with File.listFiles.
 */
package com.pelnemex.lightpdf.utils;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFileFilter implements FileFilter {

    private String[] extensions;

    public ExtensionFileFilter(String[] extensions){
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File pathname) {

        // A null or empty array accepts nothing. With {".pdf"}, "a.pdf" and "a.PDF" pass but
        // "a.Pdf" does not, because only the two case variants are tried.
        if (extensions != null && extensions.length > 0) {
            for (int i = 0; i < extensions.length; i ++ ) {
                if (pathname.getName().endsWith(extensions[i].toLowerCase())
                        || pathname.getName().endsWith(extensions[i].toUpperCase())) {
                    return true;
                }
            }
        }

        return false;
    }

}
