/*
 * Turns the device's installed-package data from PackageManager into AppModel objects.
 * getInstalledApk passes every ApplicationInfo through applicationInfoToModel, drops the ones it
 * cannot read, and sorts the rest by label. uninstallApk is static and needs only a Context to
 * open the system uninstall screen.
 */
package com.melvovan.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppLogic {

    public static String TAG = "AppLogic";
    private Context mContext;

    public AppLogic(Context context) {
        mContext = context;
    }

    /**
     * Returns null when no package with that name is installed, after printing the stack trace.
     */
    public AppModel getAPPByPackageName(String packageName) {

        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfoToModel(applicationInfo);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * 卸载应用
     */
    public static void uninstallApk(Context context, String packageName) {
        //通过程序的包名创建URI
        Uri packageURI = Uri.parse("package:" + packageName);
        //创建Intent意图
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        // A context that is not an Activity cannot start an activity without this flag; Android
        // throws in that case.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //执行卸载程序
        context.startActivity(intent);
    }

    /**
     * 扫描应用列表
     */
    public List<AppModel> getInstalledApk() {

        List<AppModel> appList = new ArrayList<AppModel>();
        // All installed applications are read, system ones included; system apps are told apart
        // later through the flags.
        List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packages.size(); i++) {
            AppModel appInfo = applicationInfoToModel(packages.get(i));
            if (appInfo != null) {
                appList.add(appInfo);
            }
        }


        // Sorts by label, ignoring case, so "camera" comes before "Maps". mName is never null
        // here, because it is set inside the try and any model that fails there is dropped.
        Collections.sort(appList, new Comparator<AppModel>() {
            @Override
            public int compare(AppModel o1, AppModel o2) {
                return o1.mName.compareToIgnoreCase(o2.mName);
            }
        });

        return appList;
    }

    /**
     * ApplicationInfo to AppModel
     */
    public AppModel applicationInfoToModel(ApplicationInfo applicationInfo) {

        // A null input yields null, which getInstalledApk skips.
        if (applicationInfo == null) {
            return null;
        }
        AppModel appModel = new AppModel();

        // Any exception in this block discards the whole app, so one unreadable package leaves it
        // out of the list rather than stopping the scan.
        try {
            //版本号
            PackageInfo info = mContext.getPackageManager().getPackageInfo(applicationInfo.packageName, 0);
            appModel.mVersionName = info.versionName;
            appModel.mVersionCode = info.versionCode;
            // Size in bytes of the public APK file; File.length gives 0 if the path does not
            // exist.
            appModel.mApkSize = new File(applicationInfo.publicSourceDir).length();
            // Uses the APK file's modification time, in epoch milliseconds, as the install time;
            // wrapping it in Date and calling getTime gives back the same number.
            appModel.mInstallTime = new Date(new File(applicationInfo.publicSourceDir).lastModified()).getTime();
            appModel.mName = applicationInfo.loadLabel(mContext.getPackageManager()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        appModel.mPackage = applicationInfo.packageName;
        appModel.mAppPath = applicationInfo.sourceDir;
        // mAppType is 1 for system apps and 2 for all others.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
            appModel.mAppType = 1;
        } else {
            appModel.mAppType = 2;
        }
        // mAppLocation is 1 when the app is installed on external storage and 0 otherwise.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            appModel.mAppLocation = 1;
        } else {
            appModel.mAppLocation = 0;
        }

        return appModel;
    }

}
