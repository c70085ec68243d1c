package com.pelnemex.common.business.utils;

import com.pelnemex.lightpdf.utils.StoragePaths;

/** The app's storage folders as the common code names them. */
public class AppStorageUtil {
    /** The log folder: the one StoragePaths keeps (crash log and the logs sent with a feedback). */
    public static final String LOG_DIR = StoragePaths.logDir;
}
