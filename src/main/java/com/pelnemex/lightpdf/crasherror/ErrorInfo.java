/*
 * Carries one crash record as five string fields and converts it to and from a JSON object;
 * errorToJson and getError use the same keys, except that errorSavePath is stored under the key
 * errorPath.
 */
package com.pelnemex.lightpdf.crasherror;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {

    private String errorTime;
    private String errorPhone;
    private String errorInfo;
    private String errorType;
    private String errorSavePath;

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorPhone() {
        return errorPhone;
    }

    public void setErrorPhone(String errorPhone) {
        this.errorPhone = errorPhone;
    }

    public String getErrorTime() {
        return errorTime;
    }

    public void setErrorTime(String errorTime) {
        this.errorTime = errorTime;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getErrorSavePath() {
        return errorSavePath;
    }

    public void setErrorSavePath(String errorSavePath) {
        this.errorSavePath = errorSavePath;
    }

    public static String errorToJson(ErrorInfo error) {
        // Stays empty if put throws, so callers receive an empty string rather than an exception.
        String json = "";
        JSONObject jsonObject = new JSONObject();
        try {

            // A null field is not added, because org.json's put removes the key for a null value,
            // so a record without errorType, as readExMsg builds it, has only four keys.
            jsonObject.put("errorTime", error.getErrorTime());
            jsonObject.put("errorInfo", error.getErrorInfo());
            jsonObject.put("errorPhone", error.getErrorPhone());
            jsonObject.put("errorType", error.getErrorType());
            jsonObject.put("errorPath", error.getErrorSavePath());
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static ErrorInfo getError(String jsonStr) {
        // Null or empty text returns null without parsing; malformed JSON also returns null
        // through the catch.
        if (jsonStr == null || jsonStr.length() < 1) {
            return null;
        }

        ErrorInfo errorInfo = new ErrorInfo();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The contains test searches the raw text, not the keys. When it matches but the key
            // is absent or null, getString throws and the whole result becomes null instead of a
            // partly filled object.
            if (jsonStr.contains("errorTime")) {
                errorInfo.setErrorTime(jsonObject.getString("errorTime"));
            }
            if (jsonStr.contains("errorInfo")) {
                errorInfo.setErrorInfo(jsonObject.getString("errorInfo"));
            }
            if (jsonStr.contains("errorPhone")) {
                errorInfo.setErrorPhone(jsonObject.getString("errorPhone"));
            }
            if (jsonStr.contains("errorType")) {
                errorInfo.setErrorType(jsonObject.getString("errorType"));
            }
            if (jsonStr.contains("errorPath")) {
                errorInfo.setErrorSavePath(jsonObject.getString("errorPath"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return errorInfo;
    }
}
