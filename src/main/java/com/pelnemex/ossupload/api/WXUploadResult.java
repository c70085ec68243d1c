/*
 * Holds the raw server callback body returned by an OSS put and turns it into file fields on
 * demand. The constructor only stores the body. The getters return null, or 0 for the duration,
 * until one of the two parse methods runs. parseReturnBodyPDF reads url and id directly under
 * data. parseReturnBody reads them under data.resource, which may be a nested object or a string
 * holding JSON.
 */
package com.pelnemex.ossupload.api;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.model.PutObjectResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传返回结果
 */
public class WXUploadResult {
    private String fileName; // 文件名称
    private String fileUrl; // 文件下载路径
    private String fileType; // 文件类型
    private String status; // OSS回调通知状态，1=成功
    private int fileDuration; // 媒体文件时长
    private String resourceId; // 文件ID

    /**
     * Raw callback return body from the put result; it stays null when the result passed in is
     * null.
     */
    private String serverCallback;

    public WXUploadResult(PutObjectResult result) {
        if (result != null) {
            this.serverCallback = result.getServerCallbackReturnBody();
        }
    }

    /**
     * 解析PDF返回值
     */
    public void parseReturnBodyPDF() {
        // A null or empty body leaves every field unset, so getStatus returns null and
        // getFileDuration returns 0.
        if (TextUtils.isEmpty(serverCallback)) {
            return;
        }

        try {
            JSONObject resultCallback = new JSONObject(serverCallback);
            this.status = resultCallback.optString("status");
            // For any status other than "1" (for example "0"), only status is filled and the file
            // fields stay null.
            if ("1".equals(status)) {
                JSONObject data = resultCallback.optJSONObject("data");
                if (data != null) {
                    // optString yields "" for a missing key, so after a successful status the URL
                    // and id are empty strings rather than null.
                    this.fileUrl = data.optString("url");
                    this.resourceId = data.optString("id");
                }
            }
        } catch (JSONException e) {
            // Parse errors are only printed, and the object keeps whatever fields were set before
            // the failure.
            e.printStackTrace();
        }
    }

    /**
     * 解析返回值
     */
    public void parseReturnBody() {
        if (TextUtils.isEmpty(serverCallback)) {
            return;
        }

        try {
            JSONObject resultCallback = new JSONObject(serverCallback);
            this.status = resultCallback.optString("status");
            if ("1".equals(status)) {
                JSONObject data = resultCallback.optJSONObject("data");
                if (data != null) {
                    JSONObject resource = data.optJSONObject("resource");
                    if (resource == null) {
                        // When data.resource is missing, optString returns "" and new
                        // JSONObject("") throws. The catch below then leaves status set but the
                        // file fields unset.
                        resource = new JSONObject(data.optString("resource"));
                    }

                    this.resourceId = resource.optString("resource_id");
                    this.fileName = resource.optString("filename");
                    this.fileUrl = resource.optString("url");
                    this.fileType = resource.optString("type");
                    // optInt yields 0 when duration is missing or not numeric.
                    this.fileDuration = resource.optInt("duration");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getServerCallback() {
        return serverCallback;
    }

    public void setServerCallback(String serverCallback) {
        this.serverCallback = serverCallback;
    }

    public String getStatus() {
        return status;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public int getFileDuration() {
        return fileDuration;
    }

}
