/*
 * Holds one SMS message's id, sender display name, number, time, type, thread id and read flag,
 * and toString renders them with a formatted time.
 */
package com.melvovan.odbc.model;

import android.text.format.DateFormat;

/**
 * 短信数据模型
 */
public class SmsModel {
    public long id;
    public String showName;
    public String phone;
    /**
     * toString passes this to DateFormat.format as epoch milliseconds in the device time zone, so
     * 0 prints as the epoch in local time.
     */
    public long date;
    public int type;
    public String threadId;

    public int read;

    @Override
    public String toString() {
        return "mID:" + id
                + ", mShowName:" + showName
                + ", mPhone:" + phone
                + ", mDate:" + DateFormat.format("yyyy/MM/dd HH:mm:ss", date).toString()
                + ", mType:" + type
                + ", mThreadId:" + threadId
                + ", mRead:" + read;
    }
}
