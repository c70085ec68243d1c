/*
 * Summarizes one SMS thread by its id, a message count and the latest message; toString appends
 * that message's own text only when lastSms is set.
 */
package com.melvovan.odbc.model;

/**
 * 短信会话数据模型
 */
public class SmsSessionModel {
    public String threadId;
    public int count;
    public SmsModel lastSms;

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("mThreadId: ").append(threadId).append("\n").append(" mCount: ").append(count);
        if (lastSms != null) {
            info.append("\n").append(lastSms.toString());
        }
        return info.toString();
    }
}
