package com.pelnemex.lightpdf.bean;

import java.io.File;

/** A document found by a scan: from MediaStore or a folder (id, title, path), or from a folder listing (path, file). */
public class FileEntity {
    private int id;
    private String title;
    private final String path;
    private File file;
    private boolean isDirectory;

    public FileEntity(int id, String title, String path) {
        this.id = id;
        this.title = title;
        this.path = path;
    }

    public FileEntity(String path, File file, boolean isDirectory) {
        this.path = path;
        this.file = file;
        this.title = file.getName();
        this.isDirectory = isDirectory;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
