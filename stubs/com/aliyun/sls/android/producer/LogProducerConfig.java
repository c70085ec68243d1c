/*
 * Stand-in for Aliyun SLS's Android log producer (com.aliyun.sls.android.producer), which no
 * registry serves: the config of one logstore. Packet, buffer and persistence settings are taken
 * and have no effect, since the stand-in writes each log at once (see LogProducerClient).
 */
package com.aliyun.sls.android.producer;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    final File logstoreFile;
    String topic;
    final Map<String, String> tags = new LinkedHashMap<>();

    public LogProducerConfig(Context context, String endpoint, String project, String logstore,
                             String accessKeyId, String accessKeySecret) throws LogProducerException {
        if (context == null || TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(project) || TextUtils.isEmpty(logstore)
                || TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)) {
            throw new LogProducerException("endpoint, project, logstore and access key are required");
        }
        // the logstore on this machine: one file of JSON lines in the temporary folder
        logstoreFile = new File(System.getProperty("java.io.tmpdir"), "sls/" + project + "/" + logstore + ".log");
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void setPacketLogBytes(int bytes) {
    }

    public void setPacketLogCount(int count) {
    }

    public void setPacketTimeout(int millis) {
    }

    public void setMaxBufferLimit(int bytes) {
    }

    public void setSendThreadCount(int count) {
    }

    public void setPersistent(int persistent) {
    }

    public void setPersistentFilePath(String path) {
    }

    public void setPersistentForceFlush(int flush) {
    }

    public void setPersistentMaxFileCount(int count) {
    }

    public void setPersistentMaxFileSize(int bytes) {
    }

    public void setPersistentMaxLogCount(int count) {
    }
}
