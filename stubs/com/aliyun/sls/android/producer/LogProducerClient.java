/*
 * Stand-in for Aliyun SLS's Android log producer client (see LogProducerConfig): addLog appends the
 * log, with its time, topic and tags, as one JSON line to the logstore's file on this machine, then
 * reports the result to the callback and returns it.
 */
package com.aliyun.sls.android.producer;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final LogProducerCallback callback;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (config == null) throw new LogProducerException("no config");
        this.config = config;
        this.callback = callback;
    }

    public LogProducerResult addLog(Log log, int flush) {
        Map<String, String> line = new LinkedHashMap<>();
        line.put("__time__", String.valueOf(System.currentTimeMillis() / 1000));
        if (config.topic != null) line.put("__topic__", config.topic);
        for (Map.Entry<String, String> tag : config.tags.entrySet()) line.put("__tag__:" + tag.getKey(), tag.getValue());
        line.putAll(log.contents);
        byte[] bytes = (new Gson().toJson(line) + "\n").getBytes(StandardCharsets.UTF_8);
        LogProducerResult result = LogProducerResult.LOG_PRODUCER_OK;
        String error = null;
        synchronized (LogProducerClient.class) {
            try {
                Files.createDirectories(config.logstoreFile.getParentFile().toPath());
                Files.write(config.logstoreFile.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                result = LogProducerResult.LOG_PRODUCER_WRITE_ERROR;
                error = e.toString();
            }
        }
        if (callback != null) {
            callback.onCall(result.code, error, new String(bytes, StandardCharsets.UTF_8), bytes.length, bytes.length);
        }
        return result;
    }
}
