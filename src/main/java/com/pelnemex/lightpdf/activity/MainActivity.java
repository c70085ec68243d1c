/*
 * Bridges the Flutter UI to native Android features. onMethodCall dispatches each name on the
 * "pdf_convert" method channel to a handler, which reads the call's arguments, calls app utilities
 * for file search, sharing, deletion, download, upload, feedback, payment, accounts and PDF
 * password checks, and answers through the MethodChannel.Result. Some replies come later. A search
 * reply waits in pendingScanResult through the storage permission flow or a "filePath" bus event.
 * A login reply waits in pendingLoginResult for account events observed from onCreate. A
 * delete-account reply waits in pendingDeleteResult for onActivityResult. Background work runs on
 * threads or ThreadManager pools and posts replies to the main handler. Files opened through VIEW
 * intents are copied into the cache and announced to Dart over a separate message channel.
 */
package com.pelnemex.lightpdf.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.pelnemex.common.DeviceUtil;
import com.pelnemex.common.HandlerUtil;
import com.pelnemex.common.LanguageUtil;
import com.pelnemex.common.PermissionsChecker;
import com.pelnemex.common.Thread.ThreadManager;
import com.pelnemex.common.business.api.AppConfig;
import com.pelnemex.common.business.utils.AppStorageUtil;
import com.pelnemex.common.event.LiveEventBus;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.oss.data.ResultData;
import com.pelnemex.common.oss.upload.OssUploader;
import com.pelnemex.common.oss.upload.ProgressHandler;
import com.pelnemex.common.safe.MD5;
import com.pelnemex.filescan.model.ScanType;
import com.pelnemex.lightpdf.R;
import com.pelnemex.lightpdf.bean.FileEntity;
import com.pelnemex.lightpdf.utils.ScanFileUtils;
import com.pelnemex.lightpdf.utils.StringDefaults;
import com.pelnemex.lightpdf.utils.FileLauncher;
import com.pelnemex.lightpdf.utils.CurrencyFormatter;
import com.pelnemex.lightpdf.utils.StoragePaths;
import com.pelnemex.lightpdf.utils.FileUtils;
import com.pelnemex.payment.api.manager.GooglePayOrderManager;
import com.pelnemex.support.api.FeedbackApi;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.PdfiumCore;
import com.dratalor.accountui.util.AccountStartUtil;
import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.VipDataManager;
import com.dratalor.commondata.bean.BaseUser;
import com.dratalor.commondata.bean.BaseUserInfo;

import login.ActivityResultHelper;

import app.startup.AppInitializer;
import app.flutter.injection.LogUtil;
import app.log.behavior.WxBehaviorManager;
import account.VipInfo;
import accountevent.AccountEvents;
import payment.PaymentManager;
import zip.ZipUtils;
import download.FileCallback;
import callback.IFileDataUpdate;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

/**
 * Flutter host activity that keeps the pending channel replies as fields. It matches asynchronous
 * platform callbacks (activity results, permission results, bus and account events) back to the
 * Dart call that started them.
 */
public class MainActivity extends FlutterFragmentActivity {
    private static final String TAG = "MainActivity";
    /**
     * Assigned in configureFlutterEngine and null before that, so both senders check it before
     * sending.
     */
    private BasicMessageChannel<Object> messageChannel;
    /**
     * Request code shared by the all-files settings screen and the runtime storage permission
     * request. onActivityResult and onRequestPermissionsResult both compare against it before
     * acting on a pending search.
     */
    private int storagePermissionRequestCode = 17;
    /**
     * Intent extra key under which ensureStorageAccess stores the scan type ordinal.
     */
    private String scanTypeKey = "scan_type_key";
    /**
     * Read and cleared in onResume, which finishes the activity when it is set and a storage
     * permission is missing.
     */
    private boolean resumeCheckPending = false;
    /**
     * Search reply held while access is requested or a path is picked. Every code path that
     * answers it also sets it back to null, so it is not answered twice.
     */
    private MethodChannel.Result pendingScanResult = null;
    /**
     * Delete-account reply, kept until onActivityResult sees request code 11000.
     */
    private MethodChannel.Result pendingDeleteResult = null;
    /**
     * Type of the most recent search. The permission callbacks rescan with this field, because
     * they do not receive the type themselves.
     */
    private ScanType scanType = null;
    /**
     * Login reply, answered and cleared by the account event observer registered in onCreate.
     */
    private MethodChannel.Result pendingLoginResult = null;

    /**
     * Replies with PermissionsChecker.lacksPermission for the single permission named in the
     * "permissons" argument, with the key spelled exactly as the Dart side sends it. An empty or
     * missing name returns before any reply.
     */
    private void checkPermission(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        //权限，例如："android.permission.READ_EXTERNAL_STORAGE"
        String permission = call.argument("permissons");
        if(TextUtils.isEmpty(permission)){
            return;
        }
        result.success(PermissionsChecker.lacksPermission(this,permission));
    }

    /**
     * Hands the given path to FileUtils.openPath to show the file in another app. The result is
     * not used.
     */
    private void previewFile(MethodCall call, MethodChannel.Result result){
        //pdf的路径，例如："/storage/emulated/0/1/flutter.pdf"
        String fileUrl = call.argument("fileUrl");
        FileUtils.openPath(this,fileUrl);

    }

    /**
     * Starts a purchase whose outcome is reported later. The result is registered as
     * PaymentManager's pay callback before either flow starts, so the payment side can answer it.
     * A non-empty googleProductId selects the overseas flow, which gets both product ids and the
     * separate price parts. Otherwise the mainland flow runs with the "productId" value only.
     */
    private void purchaseGoods(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        //商品id
        String appleProductId = call.argument("productId");
        //谷歌商品id
        String googleProductId = call.argument("googleProductId");
        //商品标题
        String productionTitle = call.argument("title");
        //货币单位。人民币、美元等
        String currency = call.argument("currency");
        //价格
        String realPrice = call.argument("price");
        String identityToken = call.argument("identityToken");

        CurrencyFormatter.formatPrice(realPrice,currency);
        // Display price made by plain concatenation, for example currency "$" and price "9.99"
        // give "$9.99".
        String completePrice = currency + realPrice;


        //设置支付回调
        PaymentManager.getInstance().setPayResultCallback(result);

        // TextUtils.isEmpty already returns true for null, so the null test only restates that.
        if(googleProductId != null && !TextUtils.isEmpty(googleProductId)){
            PaymentManager.getInstance().startOverseasPay(
                    getSupportFragmentManager(),
                    productionTitle,
                    googleProductId,
                    appleProductId,
                    completePrice,
                    realPrice,
                    currency,
                    identityToken);
        }else{
            PaymentManager.getInstance().startChinaPay(
                    getSupportFragmentManager(),
                    productionTitle,
                    appleProductId,
                    completePrice,
                    identityToken);
        }

    }

    /**
     * Chooses the storage access model by API level. On R and above, all-files access is needed,
     * and the only way to get it is the system settings screen. From M to Q, runtime read and
     * write permissions are needed. Below M, permissions are granted at install, so the scan runs
     * at once. When access is missing, this method only starts the request and returns. The scan
     * or an empty reply then comes from onActivityResult or onRequestPermissionsResult, which rely
     * on pendingScanResult and scanType already being set.
     */
    private void ensureStorageAccess(Context context, ScanType scanType, MethodChannel.Result result){
        if(result == null){
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(Environment.isExternalStorageManager()){
                scanFiles(scanType, result);
            }else{
                // The "package:" data URI opens this app's own entry on the settings screen
                // instead of the general list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // The result path reads the scanType field, not this extra, so the field must
                // already be set before this call. An unknown type puts no extra.
                if (scanType != null) intent.putExtra(scanTypeKey, scanType.ordinal());
                startActivityForResult(intent, storagePermissionRequestCode);
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Both read and write must be granted. If either is missing, both are requested
            // together.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, storagePermissionRequestCode);

            }else{
                scanFiles(scanType, result);
            }
        }else{
            scanFiles(scanType, result);
        }

    }

    /**
     * Requests the permissions listed in "permissons" with the request code chosen by Dart. The
     * outcome arrives in onRequestPermissionsResult, which only acts on
     * storagePermissionRequestCode while a search is pending. Below M, nothing is requested
     * because runtime grants do not exist there. This method sends no reply.
     */
    private void requestRuntimePermissions(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        //需要请求的权限，例如:["android.permission.READ_EXTERNAL_STORAGE",android.Manifest.permission.WRITE_EXTERNAL_STORAGE]
        List<String> permissions = call.argument("permissons");
        //请求权限对应的请求码，例如：1089
        int requestCode = call.argument("requestCode");
        if(permissions != null && permissions.size() > 0){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                requestPermissions(permissions.toArray(new String[0]), requestCode);
            }
        }
    }

    /**
     *
     * @param result
     * @param isLocked  文件是否加密
     * @param isSucceeded   是否解密成功
     * @param password
     */
    private void replyLockResult(MethodChannel.Result result, boolean isLocked, boolean isSucceeded, String password){
        if(result == null){
            return;
        }
        Map<String, Object> reply = new HashMap<>();
        //文件是否加密
        reply.put("isLocked",isLocked);
        //是否解密成功
        reply.put("isSucceeded",isSucceeded);
        //pdf解密的密码
        reply.put("password",password);
        result.success(reply);
    }

    //搜索本地文件
    private void searchLocalFiles(MethodCall call, MethodChannel.Result result){

        if(result == null){
            return;
        }
        ScanType type = null;
        String extension = call.argument("type");

        if(extension.equalsIgnoreCase("pdf")){
            type = ScanType.PDF;
        }else if(extension.equalsIgnoreCase("word")){
            type = ScanType.WORLD;
        }else if(extension.equalsIgnoreCase("excel")){
            type = ScanType.EXCEL;
        }else  if(extension.equalsIgnoreCase("ppt")){
            type = ScanType.PPT;
        }else if(extension.equalsIgnoreCase("jpg")){
            type = ScanType.JPG;
        }else if(extension.equalsIgnoreCase("png")){
            type = ScanType.PNG;
        }else if(extension.equalsIgnoreCase("image")){
            type = ScanType.IMAGE;
        }

        scanType = type;
        // Stored before the permission flow because onActivityResult, onRequestPermissionsResult
        // and onFilePathSelected later reply through this field rather than through the local
        // result. A call without a type has failed above, answered by the engine, and is not kept.
        pendingScanResult = result;
        ensureStorageAccess(this, type, result);
    }

    /**
     * 分享本地文件
     * @param call
     * @param result
     */
    private void shareLocalFiles(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        List<String> pathList  = call.argument("pathList");
        boolean shareSuc = FileLauncher.shareFiles(this, pathList);
        if(!shareSuc){
            result.error("0","share fail!","pathList has empty data");
        }else{
            result.success(true);
        }

    }

    /**
     *
     * @param email 用户邮箱地址
     * @param description 反馈描述
     * @param logFilePath 上报的日志文件路径
     * @param result
     */
    private void submitFeedback(String email, String description, String logFilePath, MethodChannel.Result result){

        new Thread(new Runnable() {
            @Override
            public void run() {

                //开始生成压缩文件
                final String[] srcFilePaths;
                // A missing or bad path simply leaves the extra file out, and the log directory is
                // still sent.
                if(new File(logFilePath).exists()){
                    //压缩日志目录和上报的日志文件
                    srcFilePaths = new String[]{AppStorageUtil.LOG_DIR, logFilePath};
                }else{
                    //只压缩日志目录
                    srcFilePaths = new String[]{
                            AppStorageUtil.LOG_DIR
                    };
                }
                // Hashing a random UUID gives a fresh archive name each time, so parallel
                // submissions do not overwrite each other's zip.
                String zipName = MD5.getMD5(UUID.randomUUID().toString()) + ".zip";
                String desFilePath = StoragePaths.cacheDir + File.separator + zipName;
                //生成压缩文件
                ZipUtils.zipFiles(srcFilePaths, desFilePath);
                //提交反馈，结果在主线程回调
                final boolean ret = new FeedbackApi(MainActivity.this).submitFeedbackWithFile(email, description, desFilePath);
                // The Flutter engine accepts replies on the main thread only, so the answer is
                // posted there.
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(result == null){
                            return;
                        }
                        if (ret) {
                            result.success("200");
                        } else {
                            result.error("", "", "");
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Answers the upload with error "099" on the main thread, as the engine takes replies there
     * only. Any exception thrown while replying is caught and only printed.
     */
    private void postUploadError(MethodChannel.Result result, String message){
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    result.error("099",message,"");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //上传文件到oss
    private void uploadToOss(MethodCall call, MethodChannel.Result result){
        String filePath = call.argument("path");
        if(TextUtils.isEmpty(filePath)){
            if(result == null){
                return;
            }
            postUploadError(result,"filePath is null");
            return;
        }
        BaseUserInfo userInfo = LoginDataManager.INSTANCE.getUserInfo();
        if(userInfo == null){
            if(result == null){
                return;
            }
            postUploadError(result,"user info is null");
            return;
        }
        // The token comes from the current login, so uploads require a signed-in user.
        String token = userInfo.getApi_token();

        if(TextUtils.isEmpty(token)){
            if(result == null){
                return;
            }
            postUploadError(result,"api token is null");
            return;
        }

        // Builder chain that fixes the gateway path, the token and the callback parameters before
        // build and start. These values must match what the upload gateway expects.
        OssUploader.getFileBuilder(filePath)
                // 上传网关服务路径
                .setGatewayServicePath("/app/lightpdf/v2")
                // api token
                .setAuthorizationToken(token)
                // oss通知参数x:product_id，产品ID
                .addCallbackParam(
                        "x:product_id",
                         "263" )
                // oss通知参数x:upload_document_app，上传源
                .addCallbackParam(
                        "x:upload_document_app",
                        "0" )
                // 添加校验header参数，键名： api_token
                .addAuthHeaderParam("api_token", token)
                .build()
                // 启动上传
                .start( MainActivity.this, new ProgressHandler() {
            // Progress is received but not forwarded to Dart. Only the final success or failure is
            // reported.
            @Override
            public void onProgress( int taskId, long finishedBytes, long allBytes ) {
            }

            @Override
            public void onSuccess( int taskId, @Nullable ResultData data ) {
                // The reply map is built on the uploader's callback thread, and only the success
                // call is posted to the main thread.
                Map<String,Object> reply = new HashMap<>();
                reply.put("id",data.getResourceId());
                reply.put("url",data.getUrl());
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(result == null){
                            return;
                        }
                        result.success(reply);
                    }
                });

            }

            @Override
            public void onFailure( int taskId, @Nullable String errorMsg ) {
                // The task id becomes the error code and the message fills both text fields. For
                // example, task 3 failing with "timeout" gives error("3", "timeout", "timeout").
                // Exceptions raised while replying are caught and printed.
                try{
                    if(result == null){
                        return;
                    }
                    result.error(taskId + "",errorMsg,errorMsg);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } );
    }

    //从系统uri复制出自己需要的
    private String copyUriToCache(Context context, Uri file){

        String realPath = null;

        try{
           realPath = FileUtils.getFilePathFromUri(context, file);
        }catch (Exception e){
           e.printStackTrace();
        }
        // A resolved path that exists but cannot be read still goes through the copy, because Dart
        // has to open the file itself.
        boolean isRealPathExist = realPath != null && new File(realPath).canRead();

        if(!isRealPathExist){
            try {

                // Fallback name source. For example, a URI whose path is "/docs/report.pdf" gives
                // the file name "report.pdf".
                if(TextUtils.isEmpty(realPath)){
                    realPath = file.getPath();
                }

                InputStream input = context.getContentResolver().openInputStream(file);

                String folderPath = context.getExternalCacheDir().getAbsolutePath();
                String fileName = new File(realPath).getName();

                // Avoids overwriting an earlier copy with the same name, such as a second
                // "report.pdf" opened later.
                fileName = generateUniqueFileName(folderPath, fileName);

                File cacheFile = new File(folderPath, fileName);
                Logger.d("file---", "start copy file path:" + cacheFile.getAbsolutePath());
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                int len;
                // Copies in chunks of up to 102,400 bytes until read returns -1 at end of stream.
                byte[] bytes = new byte[100 * 1024];//每次最多100kb
                while (-1 != (len = input.read(bytes))) {
                    outputStream.write(bytes, 0, len);
                }
                input.close();
                outputStream.flush();
                outputStream.close();
                Logger.d("file---", "end copy file path:" + cacheFile.getAbsolutePath());
                return cacheFile.getAbsolutePath();
            } catch (Exception e) {
                Logger.e(e, "save file to our box error");
                return realPath;
            }

        }
        return realPath;
    }



    /**
     * Returns true only when the file exists, is readable and Pdfium opens it with the given
     * password. An empty password therefore tests whether the file is unlocked. A wrong or
     * required password raises PdfPasswordException and gives false without logging. An
     * IOException is logged and also gives false.
     */
    private boolean checkPdfPassword(String pdfPath, String password){
        try {
            Logger.d("checkPasswordSuc filePath:" + pdfPath);
            File file = new File(pdfPath);
            if (!file.exists() || !file.canRead()) {
                Logger.d("checkPasswordSuc !file.exists() || !file.canRead()");
                return false;
            }
            // Created on the first check and reused by later checks, including the checks from the
            // password dialog.
            if(pdfiumCore == null){
                pdfiumCore = new PdfiumCore(this);
            }

            // The document is closed once opened, and the descriptor whether or not it opened.
            try (ParcelFileDescriptor pd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                pdfiumCore.closeDocument(pdfiumCore.newDocument(pd, password));
            }

            return true;
        }catch (PdfPasswordException e){
            // 密码错误
        }
        catch (IOException e){
            Logger.e(e, "checkPasswordSuc error");
            e.printStackTrace();
            LogUtil.verbose(TAG,"isLockedPDF");
        }
        return false;
    }
    /**
     * Housekeeping on its own thread. It deletes cache files older than 1000*60*60*24 = 86,400,000
     * ms (one day) and log files older than 129,600,000 ms (36 hours). It then copies a system
     * platform.xml into the log directory when no copy exists there and the source is readable.
     */
    private void initAppFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //删除缓存目录中超过一天的文件
                StoragePaths.deleteOlderThan(new File(StoragePaths.cacheDir),1000L * 60 * 60 * 24);

                //删除日志文件   最长保存36小时
                StoragePaths.deleteOlderThan(new File(StoragePaths.logDir), 1000L * 60 * 60 * 36);


                // The copy only happens when the log directory has no file of this name, so the
                // existence check prevents repeated copies.
                File logFile = new File(StoragePaths.logDir, "platform.xml");
                if (!logFile.exists()) {
                    File systemFile = new File("system/etc/permissions/platform.xml");
                    if (systemFile.exists() && systemFile.canRead()) {
                        StoragePaths.copyFile(systemFile.getAbsolutePath(), StoragePaths.logDir);
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes the listed paths through FileUtils.deleteFiles. A false return means some file was
     * not deleted and is reported as error "0". Otherwise the reply is success(true).
     */
    private void deleteLocalFiles(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        List<String> pathList = call.argument("pathList");
        boolean ret = FileUtils.deleteFiles(pathList);
        if(!ret){
            result.error("0","delete fail","some file don`t delete success");
        }else{
            result.success(true);
        }
    }

    //下载文件
    private void downloadFile(MethodCall call, MethodChannel.Result result){
        String url = call.argument("url");
        String name = call.argument("fileName");


        String dir = FileUtils.getDownloadDirectory(this);
        FileUtils.fetchWithCallback(url,new FileCallback(dir,name){

            /**
             * 当请求服务器出错时执行回调方法
             *
             */
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.verbose(TAG,"onError ");
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(result == null){
                            return;
                        }
                        result.error("0","download fail!",e.getMessage());
                    }
                });

            }

            @Override
            public void onResponse(File file, int i) {
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(result == null){
                            return;
                        }
                        result.success(file.getAbsolutePath());
                    }
                });
            }
        });
    }

    //发送反馈
    private void handleSendFeedback(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        String email = call.argument("email");
        String description = call.argument("description");
        String logFilePath = call.argument("logDirectory");
        submitFeedback(email,description,logFilePath, result);
    }

    /**
     * Static device and app description for Dart. Here product_id is an Integer and platform is
     * lowercase "android", while getVipParameters sends a String id and "Android". Dart callers
     * need to expect those types.
     */
    private void getAppInfo(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        Map<String,Object> appInfo = new HashMap<>();
        appInfo.put("device_hash", DeviceUtil.getNewDeviceId(this));
        appInfo.put("product_id", Integer.valueOf("263"));
        appInfo.put("platform","android");
        appInfo.put("product_name","PDF Converter");
        appInfo.put("app_type", StringDefaults.defaultString);
        appInfo.put("os_version","Android " + Build.VERSION.RELEASE);
        appInfo.put("os_name",Build.BRAND + " " + Build.MODEL);
        // isCN reflects the distribution region, and isRelease is the inverse of the debug flag.
        appInfo.put("isCN", AppConfig.distribution().isMainland());
        appInfo.put("isRelease",!AppConfig.meta().isDebug());
        appInfo.put("language", LanguageUtil.getQueryLanguage());
        result.success(appInfo);
    }

    /**
     * Lists the download directory used by downloadFile and converts the entries with
     * FileUtils.buildFileInfoList before replying.
     */
    private void getLocalFiles(MethodCall call, MethodChannel.Result result){

        if(result == null){
            return;
        }

        result.success(FileUtils.buildFileInfoList(FileUtils.listFiles(FileUtils.getDownloadDirectory(MainActivity.this))));
    }

    /**
     * Adds "(n)" before the last dot until the name is free. For example, if "a.pdf" and
     * "a(1).pdf" exist, it returns "a(2).pdf". A name with no dot gets the suffix at the end, so
     * "notes" becomes "notes(1)". Only the last extension is kept apart, so "x.tar.gz" becomes
     * "x.tar(1).gz". A missing folder or a null name returns the input unchanged.
     */
    private String generateUniqueFileName(String folderPath, String fileName) {
        File folder = new File(folderPath);
        if (!folder.exists() || fileName == null) {
            return fileName;
        }

        File file = new File(folder, fileName);
        if (file.exists()) {
            // 文件已存在，寻找新的文件名
            int index = fileName.lastIndexOf(".");
            if (index < 0) {
                // 没有扩展名
                index = fileName.length();
            }
            String baseName = fileName.substring(0, index);
            String extension = fileName.substring(index);
            int counter = 1;
            while (file.exists()) {
                // 递增文件名
                fileName = baseName + "(" + counter + ")" + extension;
                file = new File(folder, fileName);
                counter++;
            }
        }

        return fileName;
    }

    //获取vip参数
    private void getVipParameters(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        Map<String,Object> vipParameters = new HashMap<>();
        vipParameters.put("device_hash", DeviceUtil.getNewDeviceId(this));
        vipParameters.put("product_id", "263");
        vipParameters.put("platform","Android");
        vipParameters.put("product_name","PDF Converter");
        vipParameters.put("app_type", AppConfig.meta().getAppType());
        vipParameters.put("os_version","Android " + Build.VERSION.RELEASE);
        vipParameters.put("os_name",Build.BRAND + " " + Build.MODEL);
        result.success(vipParameters);
    }

    /**
     * Answers whether a file is an encrypted PDF. Paths not ending in ".pdf", in any case, are
     * answered as not locked. Otherwise an empty-password open is tried. If that fails, a dialog
     * asks for a password, and the confirm button checks it again and replies locked with the
     * outcome.
     */
    private void isLockedPdf(MethodCall call, MethodChannel.Result result){
        if(result == null){
            return;
        }
        String filePath = call.argument("filePath");

        if(!filePath.toLowerCase().endsWith(".pdf")){
            replyLockResult(result,false,true, "");
            return;
        }

        boolean pdfNoPwd = checkPdfPassword(filePath, "");

        if(!pdfNoPwd){

            // The password field is final so the click listener can read its text after the user
            // types.
            final EditText editText = new EditText(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);


            builder.setTitle(getString(R.string.dialog_enter_pwd)).setView(editText);

            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The typed text is sent back with both outcomes, so Dart can reuse a correct
                    // password when it opens the file.
                    String password = editText.getText().toString();
                    boolean checkSuc = checkPdfPassword(filePath, password);

                    if(!checkSuc){
                        replyLockResult(result,true,false,password);
                    }else{
                        replyLockResult(result,true,true,password);
                    }
                }
            }).show();
        }else{
            replyLockResult(result,false,true, "");
        }
    }



    /**
     * Pdfium instance shared by all password checks, created on first use.
     */
    PdfiumCore pdfiumCore;


    /**
     * Entry point for every call on the "pdf_convert" channel. Method names must match the Dart
     * side exactly, including the spellings "purchaseGoos" and "BehviorLog". "searchFile" and
     * "getAndroidLocalFiles" both run the same search handler. Unknown names reach
     * replyUnknownMethod, which answers success(200).
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        //flutter调用原生的代码在这里处理
        LogUtil.verbose("test--","call.method:" + call.method);

        switch (call.method) {
            case "searchFile":
                searchLocalFiles(call,result);
                break;
            case "shareLocalFiles"://分享文件
                shareLocalFiles(call,result);
                break;
            case "previewLocalFile"://打开本地文件
                previewFile(call,result);
                break;
            case "restorePurchase"://恢复购买
                restorePurchase(call,result);
                break;
            case "purchaseGoos"://商品购买
                purchaseGoods(call,result);
                break;
            case "requestPermission"://请求权限
                requestRuntimePermissions(call,result);
                break;
            case "permissionCheck"://权限检测
                checkPermission(call,result);
                break;
            case "downloadFile"://下载文件
                downloadFile(call,result);
                break;
            case "uploadFileToOSS"://上传文件到OSS
                uploadFileToOss(call,result);
                break;
            case "getLocalFiles"://获取本地文件夹下的所有文件
                getLocalFiles(call, result);
                break;
            case "deleteLocalFile"://删除本地文件
                deleteLocalFiles(call,result);
                break;
            case "sendFeedback"://发送反馈
                LogUtil.warn("sss","sendFeedback");
                handleSendFeedback(call,result);
                break;
            case "getSystemLanguageCode"://获取系统语言
                getSystemLanguageCode(result);
                break;
            // Needs an "id" argument, otherwise it answers with error "0". Only the listed keys
            // that are present with non-null values are forwarded, converted to strings, so a
            // fileNum of 3 is sent as "3". Unlisted arguments are dropped.
            case "BehviorLog": //上传flutter行为日志
                if( call.hasArgument("id")){
                    String id = call.argument("id") ;
                    Map<String, String> extras = new HashMap<>();

                    List<String> keys = new ArrayList<>();
                    keys.add("isflutter");
                    keys.add("sourceType");
                    keys.add("APIVersion");
                    keys.add("function");
                    keys.add("action");
                    keys.add("time");
                    keys.add("isvip");
                    keys.add("uid");
                    keys.add("type");
                    keys.add("result");
                    keys.add("fileNum");
                    keys.add("source");
                    keys.add("_login");
                    keys.add("_isVIP");
                    keys.add("_deviceType");
                    keys.add("_region");
                    keys.add("_device");
                    keys.add("_userid");

                    // Checking hasArgument before reading skips keys Dart did not send, so they do
                    // not end up as null entries.
                    for(String key:keys){
                        if( call.hasArgument(key)){
                            Object value = call.argument(key);
                            if(value != null){
                                extras.put(key,value.toString());
                            }
                        }
                    }

                    // Upload is handed to the behavior manager, and success(200) is answered
                    // without waiting for its outcome.
                    WxBehaviorManager.getInstance().addFlagAndUpload(id,extras);
                    result.success(200);
                }else{
                    result.error("0","BehviorLog fail!","no id to upload");
                }
                break;
                //获取应用相关信息
            case "appInfo":
                getAppInfo(call,result);
                break;
                //登录
            case "login":
                startLogin(result);
                break;
                //退出登录
            case "logout":
                // Clears the stored login and VIP data.
                logout();
                break;
                //获取用户信息
            case "userInfo":
                // Builds the user map from the stored login. With no user, it answers
                // {"isSuccess": false} alone.
                Map<String,Object> userInfo = new HashMap<>();
                BaseUserInfo currentUser = LoginDataManager.INSTANCE.getUserInfo();
                if(currentUser == null){
                    userInfo.put("isSuccess",false);
                    result.success(userInfo);
                    // Returning here exits onMethodCall. No code follows the switch, so this has
                    // the same effect as a break.
                    return;
                }
                userInfo.put("isSuccess",true);
                userInfo.put("api_token",currentUser.getApi_token());
                userInfo.put("nick_name",currentUser.getNickname());
                userInfo.put("avatar",currentUser.getAvatar());
                // uid comes from getCurrentUserId, which parses the stored id and falls back to 0.
                userInfo.put("uid",getCurrentUserId());
                userInfo.put("has_password",currentUser.getHas_password());
                result.success(userInfo);
                break;
            case "deleteAccount":
                // The reply is kept until DeleteAccountActivity returns. The whole raw argument is
                // used as the token string, and request code 11000 must match the check in
                // onActivityResult.
                pendingDeleteResult = result;
                String token = call.arguments.toString();
                LogUtil.verbose(TAG,"deleteAccount");
                DeleteAccountActivity.Companion.start(this,token,11000);
                break;
                //获取vip信息
            case "vipInfo":
               getVipInfo(call,result);
                break;

                //获取vip参数
            case "getVIPParameters":
                getVipParameters(call,result);
                break;
                //获取安卓本地文件
            case "getAndroidLocalFiles":
                searchLocalFiles(call,result);
                break;
                //是否加密pdf
            case "isLockedPDF":
                isLockedPdf(call,result);
                break;
            default:
                replyUnknownMethod(call,result);
                break;
        }
    }

    /**
     * Asks the order manager to resume pending orders and answers true at once, without waiting
     * for those orders to finish.
     */
    private void restorePurchase(MethodCall call, MethodChannel.Result result) {
        GooglePayOrderManager.getInstance(getApplicationContext()).resumePendingOrders();
        result.success(true);
    }

    /**
     * Unknown methods are answered with success(200) rather than a not-implemented error, so Dart
     * cannot tell them from handled calls by the reply type.
     */
    private void replyUnknownMethod(MethodCall call, MethodChannel.Result result) {
        result.success(200);
    }

    /**
     * 上传文件到oss
     * @param call
     * @param result
     */
    private void uploadFileToOss(MethodCall call, MethodChannel.Result result) {
        // Runs uploadToOss off the main thread. Its early error replies are posted back to the main
        // thread.
        ThreadManager.getCustomPool(1, 1, 5L).execute(new Runnable() {
            @Override
            public void run() {
                uploadToOss(call, result);
            }
        });
    }

    /**
     * Replies with the default locale's language code in lowercase, for example "en".
     */
    private void getSystemLanguageCode(MethodChannel.Result result){
        if(result == null){
            return;
        }
        result.success(Locale.getDefault().getLanguage().toLowerCase());
    }

    //获取vip信息
    private void getVipInfo(MethodCall call, MethodChannel.Result result){

        ThreadManager.getSinglePool("getVipInfo").execute(new Runnable() {
            @Override
            public void run() {

                // This runs on the "getVipInfo" single pool, so loadVip does not block the main
                // thread.
                // Replies are posted to the main thread, as the engine takes replies there only.
                BaseUserInfo info = LoginDataManager.INSTANCE.getUserInfo();
                // With no stored user, the reply is error "99" and no VIP lookup runs.
                if(info == null){
                    HandlerUtil.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            result.error("99","user info is null","");
                        }
                    });
                    return;
                }
                // loadVip is called with the current user and an empty string. Only when it
                // reports success are expiry, period type and status read from VipDataManager into
                // the map.
                boolean loadSuc = AppInitializer.getInstance().loadVip(info,"");
                Map<String,Object> vipInfo = new HashMap<>();
                vipInfo.put("isSuccess",loadSuc);
                if(loadSuc){
                    VipDataManager iptsVIPDataManager = VipDataManager.INSTANCE;
                    vipInfo.put("expired_at",iptsVIPDataManager.getVipInfo().getExpiredAt());
                    vipInfo.put("period_type",iptsVIPDataManager.getVipInfo().getPeriodType());
                    vipInfo.put("status",iptsVIPDataManager.getVipInfo().getStatus());
                }
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(vipInfo);
                    }
                });
            }
        });
    }



    /**
     * 搜索本地文件
     * @param type 搜索的文件类型
     * @param result
     */

    private void scanFiles(ScanType type, MethodChannel.Result result) {
        // A null type returns at once, before any scan starts.
        if(type == null){
            return;
        }
        // Scans for files of the given type and reports five lists: all files plus four per-source
        // lists. Each list is reduced to paths by toPathList, so an empty or null source list
        // becomes null in the reply. A null allFiles list is skipped without a reply.
        ScanFileUtils.Companion.getAllFiles(new IFileDataUpdate() {


            @Override
            public void onUpdate(List<FileEntity> allFiles, List<FileEntity> allWeChatFiles, List<FileEntity> allQQFiles, List<FileEntity> allDingTalkFiles, List<FileEntity> allWhatsAppFiles) {
                if(allFiles == null){
                    return;
                }
                if(result == null){
                    return;
                }

                Map<String,Object> reply = new HashMap<>();
                //所有文件的路径
                reply.put("allFiles",toPathList(allFiles));
                //微信下所有文件的路径
                reply.put("wechat",toPathList(allWeChatFiles));
                //QQ下所有文件的路径
                reply.put("QQ",toPathList(allQQFiles));
                //钉钉下所有文件的路径
                reply.put("DingDing",toPathList(allDingTalkFiles));
                //WhatsApp下所有文件的路径
                reply.put("whatsApp",toPathList(allWhatsAppFiles));
                // The scan callback reports through this result, which may be a different object
                // from pendingScanResult. The identity check below only clears the field when they
                // are the same.
                result.success(reply);
                // Answered, so a later file path event does not answer it again.
                if(pendingScanResult == result){
                    pendingScanResult = null;
                }
            }
        },this,type);
    }



    /**
     * The bus delivers one path, which is wrapped in a one-item list. A null path gives error
     * "-1". It is ignored unless a search call left pendingScanResult set and not yet answered.
     */
    private void onFilePathSelected(Object path){
        if(pendingScanResult == null){
            return;
        }
        if(path != null){
            ArrayList<Object> paths = new ArrayList<>();
            paths.add(path);
            pendingScanResult.success(paths);
        }else{
            pendingScanResult.error("-1","not select","");
        }
        // Cleared after answering, so a second bus event or a late permission result is ignored.
        pendingScanResult = null;
    }

    /**
     * Keeps the reply and opens the account screen with a fixed source string. The answer comes
     * from the AccountEvents observer set up in onCreate.
     */
    private void startLogin(MethodChannel.Result result){
        if(result == null){
            return;
        }

        pendingLoginResult = result;

        String source = "PDFConverter";

        AccountStartUtil.INSTANCE.launch(this,source,null);
    }

    /**
     * Clears the stored login and VIP data.
     */
    private void logout(){

        LoginDataManager.INSTANCE.clearDataInfo();
        VipDataManager.INSTANCE.clearDataInfo();
    }


    /**
     * Registers both channels on the engine's messenger. The message channel is used for
     * native-to-Dart messages, and the method channel routes Dart calls to onMethodCall. After 2 *
     * 1000 = 2000 ms, a {"type": "startInitAppInfo"} message is sent, provided the message channel
     * exists by then.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel name must equal the Dart side's name exactly, as spelled here.
        messageChannel = new BasicMessageChannel<Object>(flutterEngine.getDartExecutor().getBinaryMessenger(),"pdf_convet_message", StandardMessageCodec.INSTANCE);
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "pdf_convert"
        ).setMethodCallHandler(this::onMethodCall);

        HandlerUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.verbose("111","111");

                Map<String,Object> init = new HashMap<>();
                init.put("type","startInitAppInfo");
                if(messageChannel != null){
                    LogUtil.verbose("111","222");
                    messageChannel.send(init);
                }


            }
        },2 * 1000);

    }

    //将文件列表转为路径列表
    public List<String> toPathList(  List<FileEntity> fileList){
        // Null or empty input returns null, not an empty list. For example, a source with no files
        // appears as null in the scan reply.
        if(fileList == null || fileList.size() == 0){
            return null;
        }
        List<String> pathList = new ArrayList<>();
        for(int i = 0;i < fileList.size(); ++i){
            pathList.add(fileList.get(i).getPath());
        }
        return pathList;
    }

    /**
     * Handles two kinds of result. Request code 11000 answers the delete-account call with the
     * "extra_suc" flag, which defaults to false, and returns without replying when no data came
     * back. For the storage settings screen on R and above, the actual all-files state is checked.
     * With access, the scan runs. Without it, the reply has all five lists empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "requestCode is " + requestCode + "，resultCode is " + resultCode);


        if(requestCode == 11000){
            if(data == null){
                return;
            }
            boolean suc = data.getBooleanExtra("extra_suc",false);

            if(pendingDeleteResult != null){
                LogUtil.verbose(TAG,"onActivityResult mDeleteResult result:" + suc);
                pendingDeleteResult.success(suc);
            }
            return;
        }

        // Results other than delete-account only matter while a search is waiting for storage
        // access.
        if(pendingScanResult == null){
            return;
        }
        //判断是否是授权的返回
        if (requestCode == storagePermissionRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // 安卓11及以上需要手动判断
            if (Environment.isExternalStorageManager()) {
                //授权成功，更新数据
                scanFiles(scanType, pendingScanResult);
            }else{
                // Denied access still answers with the same five keys, so Dart receives the usual
                // shape with empty lists.
                Map<String,Object> reply = new HashMap<>();
                //所有文件的路径
                reply.put("allFiles",new ArrayList<String>());
                //微信下所有文件的路径
                reply.put("wechat",new ArrayList<String>());
                //QQ下所有文件的路径
                reply.put("QQ",new ArrayList<String>());
                //钉钉下所有文件的路径
                reply.put("DingDing",new ArrayList<String>());
                //WhatsApp下所有文件的路径
                reply.put("whatsApp",new ArrayList<String>());
                pendingScanResult.success(reply);
                pendingScanResult = null;
            }
        }
    }
    /**
     * Wires the activity's listeners. The account event observer answers pendingLoginResult. A
     * short-pool task starts file housekeeping. A bus observer delivers picked file paths. A VIEW
     * intent that launched the activity is handled at the end of onCreate.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //监听登录事件
        ActivityResultHelper.Launcher.observe(this, new Observer<AccountEvents>() {
            @Override
            public void onChanged(AccountEvents event) {
                if(event == null){
                    return;
                }
                // A PrimaryUnbindEvent is treated as a completed login. The user fields come from
                // the event, while uid and the VIP fields are read from the stored managers.
                if(event instanceof AccountEvents.PrimaryUnbindEvent){
                    AccountEvents.PrimaryUnbindEvent unbindEvent = (AccountEvents.PrimaryUnbindEvent) event;
                    if(pendingLoginResult != null){
                        Map<String,Object> userInfo = new HashMap<>();
                        userInfo.put("isSuccess",true);
                        userInfo.put("api_token",unbindEvent.getUserInfo().getApi_token());
                        userInfo.put("nick_name",unbindEvent.getUserInfo().getNickname());
                        userInfo.put("avatar",unbindEvent.getUserInfo().getAvatar());
                        userInfo.put("uid",getCurrentUserId());

                        VipInfo vipInfo = VipDataManager.INSTANCE.getVipInfo();
                        userInfo.put("expired_at",vipInfo.getExpiredAt());
                        userInfo.put("period_type",vipInfo.getPeriodType());
                        userInfo.put("status",vipInfo.getStatus());

                        pendingLoginResult.success(userInfo);
                        pendingLoginResult = null;
                    }
                }else if(event instanceof AccountEvents.LoginEvent){
                    AccountEvents.LoginEvent loginEvent = (AccountEvents.LoginEvent) event;
                    // Only a cancelled login or the "quicklogin" method answers false here. Other
                    // login events leave the reply pending.
                    if(pendingLoginResult != null && (loginEvent.isCanceled() || "quicklogin".equals(loginEvent.getLoginMethod()))){
                        pendingLoginResult.success(false);
                        pendingLoginResult = null;
                    }

                }
            }
        });


        // initAppFiles starts its own thread, so this pool task only launches it.
        ThreadManager.getShortPool().execute(new Runnable() {
            @Override
            public void run() {
                initAppFiles();
            }
        });
        // Each "filePath" bus value goes to onFilePathSelected, which only acts while a search
        // reply is pending.
        LiveEventBus.get().with("filePath").myObserve(this,(filePath)->this.onFilePathSelected(filePath));


        // Handles a VIEW intent that started the activity. A running instance receives later
        // intents through onNewIntent instead.
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleViewIntent(intent);
        }
    }

    /**
     * setIntent makes later getIntent calls return this newer intent, and a VIEW action is then
     * copied and announced like one received at launch.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleViewIntent(intent);
        }
    }

    /**
     * Parses the stored user_id as an int, for example "12345" gives 12345. No user, a non-numeric
     * id or any other exception gives 0.
     */
    private int getCurrentUserId(){
        try{
            BaseUser user = LoginDataManager.INSTANCE.getUserInfo();
            if(user == null){
                return 0;
            }else{
                return Integer.parseInt(user.getUser_id());
            }
        }catch (Exception e){
           e.printStackTrace();
           return 0;
        }
    }

    /**
     * Acts only on the storage request code while a search is pending. It checks the current
     * permission state instead of grantResults, so the decision matches what the system reports
     * now. With both permissions, the scan runs with the stored scanType. Otherwise the reply has
     * all five lists empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(pendingScanResult == null){
            return;
        }
        //判断是否是授权的返回
        if (requestCode == storagePermissionRequestCode) {

            //授权判断
            boolean shouldOpenSetting = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;


            // With both permissions held, the stored scanType and pendingScanResult drive the
            // scan, because this callback does not receive them.
            if (!shouldOpenSetting) {
                //授权成功，更新数据
                scanFiles(scanType, pendingScanResult);
            }else{
                Map<String,Object> reply = new HashMap<>();
                //所有文件的路径
                reply.put("allFiles",new ArrayList<String>());
                //微信下所有文件的路径
                reply.put("wechat",new ArrayList<String>());
                //QQ下所有文件的路径
                reply.put("QQ",new ArrayList<String>());
                //钉钉下所有文件的路径
                reply.put("DingDing",new ArrayList<String>());
                //WhatsApp下所有文件的路径
                reply.put("whatsApp",new ArrayList<String>());
                pendingScanResult.success(reply);
                pendingScanResult = null;
            }
        }
    }

    /**
     * When resumeCheckPending is set, the activity finishes if read or write storage permission is
     * missing, and the flag is cleared either way.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resumeCheckPending) {
            // 从权限设置返回后，缺少存储权限则结束页面
            if (PermissionsChecker.lacksPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || PermissionsChecker.lacksPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                finish();
            }
            resumeCheckPending = false;
        }
    }

    /**
     * Copies the intent's URI on the "copyFile" single pool, because copying may be slow. A null
     * or empty path ends silently. Otherwise a message with the file type and local path is sent
     * to Dart after 1 * 1000 = 1000 ms on the main thread, and it is dropped if the message
     * channel does not exist yet.
     */
    private void handleViewIntent(Intent intent) {

        ThreadManager.getSinglePool("copyFile").execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = intent.getData();
                String localPath =  copyUriToCache(
                        MainActivity.this,
                        uri);
                if(localPath == null || localPath.length() == 0){
                    return;
                }
                //延迟1s发送消息
                HandlerUtil.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The message type comes from FileUtils.getFileType for the copied path,
                        // and Dart reads both "type" and "localPath".
                        Map<String,Object> message = new HashMap<>();
                        message.put("type", FileUtils.getFileType(localPath));
                        message.put("localPath",localPath);
                        Logger.d("file---","openOrCopyOutFile start send msg str:" + localPath);

                        if(messageChannel == null){
                            return;
                        }
                        messageChannel.send(message);
                        Logger.d("file---","openOrCopyOutFile send suc str:" + localPath);
                    }
                },1 * 1000);

            }
        });

    }


    /**
     * Only calls through to the framework; no channel or pool is released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
