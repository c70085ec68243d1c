/*
 * Resolves and creates the app's storage directories and offers file helpers on them. A static
 * initializer runs initPaths when the class is first used, so the public path fields are filled
 * before any read; a later call recomputes them. copyFile copies one file into a directory,
 * ensureWritableDir creates a directory and reports whether it is usable, and deleteOlderThan
 * prunes a tree by modification age.
 */
package com.pelnemex.lightpdf.utils;

import android.text.TextUtils;

import com.pelnemex.common.storage.FileUtil;
import com.pelnemex.common.storage.StoragePath;
import com.pelnemex.lightpdf.GlobalApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StoragePaths {

    /**
     * 存储卡根目录
     */
    public static String storageRoot;

    /**
     * DCIM
     */
    public static String dcimDir;

    /**
     * 应用存储目录（即存储卡根目录）
     */
    public static String appStorageDir;

    /**
     * 拍摄图片目录
     */
    public static String cameraDir;

    /**
     * 视频目录
     */
    public static String videoDir;

    /**
     * 配乐目录
     */
    public static String musicDir;

    /**
     * 缓存目录
     */
    public static String cacheDir;

    /**
     * 日志目录
     */
    public static String logDir;

    static {
        initPaths();
    }

    /**
     * 复制文件
     *
     * @param srcFile 源文件
     * @param dstPath 文件存放目录
     * @return String 新文件路径，失败返回 null
     */
    public static String copyFile(String srcFile, String dstPath) {
        // Returns null when the source is missing or a directory, when the target directory or
        // file cannot be created, or on an I/O error; otherwise the path of the copy.
        File file = new File(srcFile);
        if (file.exists() && !file.isDirectory()) {
            InputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new FileInputStream(file);
                File dstDir = new File(dstPath);
                if (!dstDir.exists()) {
                    if (!dstDir.mkdirs()) {
                        return null;
                    }
                }

                // The target is dstPath joined with the source name, passed through
                // FileUtil.getNExistsPath; if createNewFile still finds that path taken it returns
                // false and the method gives null.
                String filePath = FileUtil.makePath(dstPath, file.getName());
                String destName = FileUtil.getNExistsPath(new File(filePath));
                file = new File(destName);
                if (file.createNewFile()) {
                    fos = new FileOutputStream(file);
                    // Copies in 100 KiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[100 * 1024];
                    int count = 0;
                    while ((count = fis.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } else {
                    return null;
                }
                return destName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs on the early returns above, so the input stream
                // opened first is closed on those paths too.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 在内部存储或者SdCard创建目录
     *
     * @return 目录存在且可写
     */
    public static boolean ensureWritableDir(String path) {
        File file = new File(path);
        // The mkdirs result is ignored; the checks after it decide, so an existing directory that
        // is not writable gives false.
        if (!file.exists()) file.mkdirs();
        return file.exists() && file.canWrite();
    }

    /**
     * 删除指定时间之前的文件
     *
     * @param expire = 过期时间 毫秒
     */
    public static boolean deleteOlderThan(File file, long expire) {
        // Null or missing counts as already gone and returns true.
        if (file == null || !file.exists()) {
            return true;
        }

        // Read before the children go, since deleting them touches a directory's time.
        long lastModified = file.lastModified();
        // 表示是文件夹 则递归调用其下面的文件
        if (file.isDirectory()) {
            // Children are pruned first with the same limit and their results ignored. A directory
            // is removed only when it is old enough and, since File.delete fails on a non-empty
            // directory, only after all its children are gone.
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteOlderThan(child, expire);
                }
            }
        }
        // With expire 604800000 (seven days), a file last changed ten days ago is deleted and true
        // returned; one changed yesterday stays and false is returned.
        if ((System.currentTimeMillis() - lastModified) > expire && file.canWrite()) {
            try {
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void initPaths() {
        // The root is chosen in order: primary external storage, else the first secondary storage,
        // else the app's private files directory.
        storageRoot = StoragePath.getExternalStorageDirectory();

        if (TextUtils.isEmpty(storageRoot) && StoragePath.getSecondaryStorageDirectory().size() > 0) {
            storageRoot = StoragePath.getSecondaryStorageDirectory().get(0);
        }

        if (TextUtils.isEmpty(storageRoot)) {
            storageRoot = StoragePath.getFilesDirectory(GlobalApplication.getAppContext()).getAbsolutePath();
        }

        // 存储相关目录
        dcimDir = storageRoot + File.separator + "DCIM";
        // DCIM, its Camera folder and fixed video and music folders hang off the root; each is
        // created if missing, and failures are ignored because ensureWritableDir's result is not
        // checked.
        cameraDir = dcimDir + File.separator + "Camera";
        videoDir = storageRoot + "/examplesoft/lightmv/video";
        musicDir = storageRoot + "/examplesoft/lightmv/music";

        ensureWritableDir(dcimDir);
        ensureWritableDir(cameraDir);
        ensureWritableDir(videoDir);
        ensureWritableDir(musicDir);

        // 应用内部或外部专属应用目录
        cacheDir = StoragePath.getCacheDirectory(GlobalApplication.getAppContext()).getAbsolutePath();
        // Cache and log directories come from app-specific locations through StoragePath, not from
        // the root.
        logDir = StoragePath.getIndividualFilesDirectory(GlobalApplication.getAppContext(), "Logs").getAbsolutePath();
        // appStorageDir is the same path as storageRoot.
        appStorageDir = storageRoot;

        // 确保存储根目录可写
        ensureWritableDir(appStorageDir);
    }
}
