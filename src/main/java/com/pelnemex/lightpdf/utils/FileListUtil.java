/*
 * Lists a directory's entries through a filter, orders them directories first and then by name
 * ignoring case, and wraps each one in a FileEntity flagged as directory or not.
 */
package com.pelnemex.lightpdf.utils;

import com.pelnemex.lightpdf.bean.FileEntity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileListUtil {
    public static List<FileEntity> listFiles(String path, FileFilter filter) {
        List<FileEntity> result = new ArrayList();
        File[] files = new File(path).listFiles(filter);

        // File.listFiles gives null when the path is not a readable directory, which becomes an
        // empty list.
        if (files == null) {
            return new ArrayList();
        } else {
            // asList wraps the array, so the sort reorders it in place without a copy.
            List<File> filelist = Arrays.asList(files);
            Collections.sort(filelist, new FileNameComparator());

            FileEntity entity;
            for (File f : filelist) {
                String filePath = f.getAbsolutePath();
                if (com.blankj.utilcode.util.FileUtils.isDir(filePath)) {
                    entity = new FileEntity(filePath, f, true);
                } else {
                    entity = new FileEntity(filePath, f, false);
                }
                result.add(entity);
            }
            return result;
        }
    }


}
