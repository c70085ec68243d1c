/*
 * Builds an OSS put for a local file from the token carried by WXUploadRequest (credentials,
 * bucket, key paths and callback settings) and reports progress, success or failure through
 * IAsyncUploadListener. Both upload methods follow the same path. getPutObjectRequest builds the
 * key, the download header and the callback parameters, then getOSSClient creates a fresh client
 * for that call. uploadTask waits for putObject to finish. asyncUploadTask hands the put to the
 * SDK and keeps the returned task in a static field so cancelUploadTask can stop it. The
 * WXUploadResult passed to onSuccess is still unparsed, so the listener must call one of its parse
 * methods.
 */
package com.pelnemex.ossupload;

import android.content.Context;
import android.os.Build;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelnemex.ossupload.api.WXUploadException;
import com.pelnemex.ossupload.api.WXUploadProgress;
import com.pelnemex.ossupload.api.WXUploadRequest;
import com.pelnemex.ossupload.api.WXUploadResult;
import com.pelnemex.ossupload.bean.WXUploadFile;
import com.pelnemex.ossupload.util.FileUtil;
import com.pelnemex.ossupload.util.UrlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 文件上传辅助类
 */
public class WXUploadHelper {
    private static final String TAG = "WXUploadHelper";

    /**
     * Holder class: INSTANCE is created on the first getInstance call, and class initialization
     * makes that creation happen once.
     */
    private static class Instance {
        public static final WXUploadHelper INSTANCE = new WXUploadHelper();
    }

    public static WXUploadHelper getInstance() {
        return Instance.INSTANCE;
    }

    private WXUploadHelper() {

    }

    /**
     * Static, and holds only the most recent asynchronous task. A second asyncUploadTask
     * overwrites it, so cancelUploadTask reaches only the latest one; uploadTask never sets it.
     */
    private static OSSAsyncTask mAsyncTask;

    public void cancelUploadTask() {
        // Does nothing when no asynchronous upload has started or the stored task is already
        // canceled.
        if (mAsyncTask != null && !mAsyncTask.isCanceled()) {
            mAsyncTask.cancel();
        }
    }

    /**
     * 同步阻塞上传
     */
    public void uploadTask(Context context, WXUploadFile item, WXUploadRequest request, final IAsyncUploadListener asyncUploadListener) {
        // The listener hears at most one outcome: one onSuccess or one onFailure, after any number
        // of onProgress calls.
        PutObjectRequest put = getPutObjectRequest(item, request);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // The SDK reports transferred and total bytes, which are wrapped unchanged for the
                // listener.
                WXUploadProgress uploadProgress = new WXUploadProgress(currentSize, totalSize);
                asyncUploadListener.onProgress(uploadProgress);
            }
        });
        OSS oss = getOSSClient(context, request);
        PutObjectResult result = null;
        try {
            // putObject returns only when the upload finishes or throws.
            result = oss.putObject(put);
        } catch (ClientException e1) {
            WXUploadException exception = new WXUploadException();
            exception.setMessage(e1.getMessage());
            // The canceled flag lets the listener tell a cancellation apart from a network or
            // client error.
            exception.setCanceled(e1.isCanceledException());
            asyncUploadListener.onFailure(exception);
            return;
        } catch (ServiceException e) {
            WXUploadException exception = new WXUploadException();
            exception.setErrorCode(e.getErrorCode());
            exception.setRequestId(e.getRequestId());
            exception.setRowMessage(e.getRawMessage());
            exception.setHostId(e.getHostId());
            asyncUploadListener.onFailure(exception);
            return;
        }
        if (result != null) {
            WXUploadResult uploadResult = new WXUploadResult(result);
            asyncUploadListener.onSuccess(uploadResult);
        } else {
            // A null result with no exception is still reported as a failure, using an empty
            // exception.
            asyncUploadListener.onFailure(new WXUploadException());
        }
    }

    /**
     * 异步上传
     */
    public void asyncUploadTask(Context context, WXUploadFile wxUploadFile, WXUploadRequest request, final IAsyncUploadListener asyncUploadListener) {
        PutObjectRequest put = getPutObjectRequest(wxUploadFile, request);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                WXUploadProgress uploadProgress = new WXUploadProgress(currentSize, totalSize);
                asyncUploadListener.onProgress(uploadProgress);
            }
        });
        OSS oss = getOSSClient(context, request);
        mAsyncTask = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                WXUploadResult uploadResult = new WXUploadResult(result);
                asyncUploadListener.onSuccess(uploadResult);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The SDK may pass either exception as null, so the wrapper holds only the fields
                // of the ones present.
                WXUploadException exception = new WXUploadException();
                if (clientException != null) {
                    exception.setMessage(clientException.getMessage());
                    exception.setCanceled(clientException.isCanceledException());
                }
                if (serviceException != null) {
                    exception.setErrorCode(serviceException.getErrorCode());
                    exception.setRequestId(serviceException.getRequestId());
                    exception.setRowMessage(serviceException.getRawMessage());
                    exception.setHostId(serviceException.getHostId());
                }
                asyncUploadListener.onFailure(exception);
            }
        });
    }

    /**
     * 组装上传请求参数
     */
    private PutObjectRequest getPutObjectRequest(WXUploadFile uploadFile, WXUploadRequest request) {
        // The file path must be non-null; the name and absolute path come from this File.
        File file = new File(uploadFile.getmPath());
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();
        String objectKey = getObjectKey(uploadFile, filePath, request);
        PutObjectRequest put = new PutObjectRequest(request.getWXUploadToken().getOss().getBucket(), objectKey, filePath);
        ObjectMetadata metadata = new ObjectMetadata();
        // A Content-Disposition attachment header makes a download of the object save under the
        // local file name rather than under the object key.
        metadata.setHeader("Content-Disposition", "attachment;filename=" + UrlUtil.urlEncode(fileName));
        put.setMetadata(metadata);
        // These callback parameters make OSS call the token's callback URL after the upload. That
        // server's reply is what WXUploadResult later parses.
        put.setCallbackParam(getRequestParamCallback(uploadFile, request));
        return put;
    }

    /**
     * 设置OSS服务器文件Key
     */
    private String getObjectKey(WXUploadFile uploadFile, String filePath, WXUploadRequest uploadRequest) {
        // The key starts from the token's resources path. For file types 2, 4 and 3 it is replaced
        // by the token's images, videos or audios path. Any other type gets the resources path
        // plus a random UUID, a dot and the extension FileUtil reads from the path, for example
        // resources path + UUID + "." + "pdf".
        String extFromFilename = FileUtil.getExtFromFilename(filePath);
        String randomUUID = UUID.randomUUID().toString();
        String objectKey = uploadRequest.getWXUploadToken().getOss().getPath().getResources();

        // 文件类型：2=图片，4=视频，3=音频
        if (uploadFile.getmFileType() == 2) {
            objectKey = uploadRequest.getWXUploadToken().getOss().getPath().getImages();
        } else if (uploadFile.getmFileType() == 4) {
            objectKey = uploadRequest.getWXUploadToken().getOss().getPath().getVideos();
        } else if (uploadFile.getmFileType() == 3) {
            objectKey = uploadRequest.getWXUploadToken().getOss().getPath().getAudios();
        } else {
            objectKey += randomUUID + "." + extFromFilename;
        }
        return objectKey;
    }

    /**
     * 设置OSS服务器文件回调参数
     */
    private Map<String, String> getRequestParamCallback(WXUploadFile uploadFile, WXUploadRequest uploadRequest) {
        // The callback URL, base body and body type all come from the token; only the body is
        // extended here.
        String callbackUrl = uploadRequest.getWXUploadToken().getCallback().getCallbackUrl();
        StringBuilder builder = new StringBuilder(uploadRequest.getWXUploadToken().getCallback().getCallbackBody());
        // The token's body is extended with extra "&x:" variables. Values are URL-encoded, so an
        // '&' or '=' inside them stays part of the value.
        builder.append("&x:cli_model=").append(UrlUtil.urlEncode(Build.MODEL));
        // The device id comes from the OssUploadApplication singleton, which must be set up before
        // any upload builds its request.
        builder.append("&x:imsi=").append(UrlUtil.urlEncode(OssUploadApplication.getInstance().getDeviceId()));
        // For audio, the extension is cut at the last dot and the artist is joined with "###". For
        // example, "song.mp3" by Artist gives original_name "song###Artist". The duration is
        // appended without encoding.
        if (uploadFile.getmFileType() == 3) {
            String fileShowName = uploadFile.getmShowName();
            // A name whose only dot is the first character, such as ".mp3", becomes an empty name
            // before the artist is joined.
            if (fileShowName.contains(".")) {
                fileShowName = fileShowName.substring(0, fileShowName.lastIndexOf("."));
            }
            String originalName = fileShowName + "###" + uploadFile.getmArtistName();
            builder.append("&x:original_name=").append(UrlUtil.urlEncode(originalName));
            builder.append("&x:duration=").append(uploadFile.getmDuration());
        } else {
            builder.append("&x:original_name=").append(UrlUtil.urlEncode(uploadFile.getmShowName()));
        }

        String callbackBody = builder.toString();
        HashMap<String, String> param = new HashMap<>();
        param.put("callbackUrl", callbackUrl);
        param.put("callbackBody", callbackBody);
        // callbackBodyType tells OSS which content type to use when it posts callbackBody to
        // callbackUrl.
        param.put("callbackBodyType", uploadRequest.getWXUploadToken().getCallback().getCallbackBodyType());
        return param;
    }

    /**
     * Each call builds a new client from the token's temporary STS key id, secret and security
     * token, and the token's endpoint; clients are not reused between uploads.
     */
    private OSS getOSSClient(Context context, WXUploadRequest uploadRequest) {
        String accessKeyId = uploadRequest.getWXUploadToken().getOss().getAccess_id();
        String accessKeySecret = uploadRequest.getWXUploadToken().getOss().getAccess_secret();
        String securityToken = uploadRequest.getWXUploadToken().getOss().getSecurity_token();
        String endpoint = uploadRequest.getWXUploadToken().getOss().getEndpoint();
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        // SDK logging is switched on every time a client is built.
        OSSLog.enableLog();
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        return new OSSClient(context, endpoint, credentialProvider, conf);
    }

    /**
     * 异步更新上传接口
     */
    public interface IAsyncUploadListener {
        /**
         * uploadTask calls these methods before returning. asyncUploadTask calls them from the
         * SDK's callbacks.
         */
        void onProgress(WXUploadProgress uploadProgress);

        void onSuccess(WXUploadResult uploadResult);

        void onFailure(WXUploadException exception);
    }

    /**
     * 更新上传接口
     */
    public interface IUploadListener {
        void onSuccess(WXUploadResult uploadResult);

        void onFailure(WXUploadException exception);
    }
}
