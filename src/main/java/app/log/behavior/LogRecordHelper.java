/*
 * Lazily builds one log client from the config and credentials that WxBehaviorManager holds, then
 * turns each upload call into one log entry sent through it. uploadLogRecord checks the config,
 * gets the client through double-checked locking, and adds global extras, provider extras and
 * per-call extras to the entry in that order. Send results come back through the producer
 * callback, which passes them to the manager's ResultCallback when one is set. The manager must be
 * initialised with a context and config before the first upload.
 */
package app.log.behavior;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.pelnemex.wxbehavior.api.WxBehaviorResult;

import config.WxBehaviorConfig;
import config.WxBehaviorCredentials;

import java.util.Map;

public class LogRecordHelper {

    /**
     * Volatile so that double-checked locking hands other threads a fully built client.
     */
    private volatile LogProducerClient client;

    //获取客户端单例
    private LogProducerClient getClient(Context context) {
        // If createClient returns null (no context, no config, or a producer exception), client
        // stays null and the next call tries again.
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    client = createClient(context);
                }
            }
        }
        return client;
    }

    /**
     * Reports failure by returning null rather than throwing, so the caller only has to check for
     * null.
     */
    private LogProducerClient createClient(Context context) {
        if (context == null) {
            return null;
        }
        try {
            WxBehaviorConfig config = WxBehaviorManager.getInstance().getLogConfig();
            // getCredentials lazily fills in default credentials, so this is never null.
            WxBehaviorCredentials credentials = WxBehaviorManager.getInstance().getCredentials();
            if (config == null) {
                Log.e("LogRecordHelper", "need wxBehaviorConfig init first");
                return null;
            }
            final LogProducerConfig logProducerConfig = new LogProducerConfig(context, config.getEndpoint(), config.getProject(), config.getLogstore(), credentials.getAccessKeyId(), credentials.getAccessKeySecret());
            if (!TextUtils.isEmpty(config.getTopic())) {
                logProducerConfig.setTopic(config.getTopic());
            }
            if (!TextUtils.isEmpty(config.getTag())) {
                logProducerConfig.addTag("tag", config.getTag());
            }
            // Packet limits: 1024 * 1024 = 1,048,576 bytes or 1024 entries.
            logProducerConfig.setPacketLogBytes(1024 * 1024);
            logProducerConfig.setPacketLogCount(1024);

            // 发送超时时间
            logProducerConfig.setPacketTimeout(3000);

            // 日志发送最大缓冲大小
            logProducerConfig.setMaxBufferLimit(64 * 1024 * 1024);
            logProducerConfig.setSendThreadCount(1);

            // 本地数据持久化配置
            logProducerConfig.setPersistent(0);
            // The file goes in the app's cache directory, which the system may clear.
            logProducerConfig.setPersistentFilePath(context.getCacheDir().getAbsolutePath() + "/log.dat");
            logProducerConfig.setPersistentForceFlush(1);
            logProducerConfig.setPersistentMaxFileCount(10);
            logProducerConfig.setPersistentMaxFileSize(1024 * 1024);
            logProducerConfig.setPersistentMaxLogCount(65536);

            return new LogProducerClient(logProducerConfig, new LogProducerCallback() {
                @Override
                public void onCall(int resCode, String errorMessage, String logBytes, int rawLength, int compressedLength) {
                    // Read on every send result, so a callback set after the client exists still
                    // receives later results; resCode is mapped to a WxBehaviorResult.
                    if (WxBehaviorManager.getInstance().getResultCallback() != null) {
                        WxBehaviorManager.getInstance().getResultCallback().onResult(WxBehaviorResult.fromInt(resCode), errorMessage, logBytes, rawLength, compressedLength);
                    }
                }
            });

        } catch (LogProducerException e) {
            // 日志Producer初始化失败异常处理
            Log.e("LogRecordHelper", "LogProducerException :" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false without building an entry when the config or client is missing; otherwise
     * returns whether addLog reported success.
     */
    public boolean uploadLogRecord(Map<String, String> extraMap) {
        if(WxBehaviorManager.getInstance().getLogConfig() == null){
            Log.e("LogRecordHelper", "wxBehaviorConfig is null uploadLogRecord fail init first");
            return false;
        }
        // The context comes from the manager's init; a null context makes createClient return
        // null, so this upload fails.
        LogProducerClient logClient = getClient(WxBehaviorManager.getInstance().getContext());
        if (logClient == null) {
            Log.e("LogRecordHelper", "logClient is null uploadLogRecord fail");
            return false;
        }
        // Fully qualified because android.util.Log is already imported under the same simple name.
        com.aliyun.sls.android.producer.Log recordLog = new com.aliyun.sls.android.producer.Log();
        //添加全局额外参数
        if(WxBehaviorManager.getInstance().getExtras()!=null){
            Map<String, String> extras = WxBehaviorManager.getInstance().getExtras();
            for(String key : extras.keySet()){
                recordLog.putContent(key,extras.get(key));
            }
        }
        //添加全局额外参数提供者
        if(WxBehaviorManager.getInstance().getExtraProvider()!=null){
            // The provider is asked on each upload, so its values can differ from call to call; a
            // null map is skipped.
            Map<String, String> extras = WxBehaviorManager.getInstance().getExtraProvider().getExtras();
            if(extras!=null) {
                for (String key : extras.keySet()) {
                    recordLog.putContent(key, extras.get(key));
                }
            }
        }
        //添加单次额外参数
        if(extraMap!=null){
            for(String key : extraMap.keySet()){
                recordLog.putContent(key,extraMap.get(key));
            }
        }
        //保存日志记录
        LogProducerResult result = logClient.addLog(recordLog, 1);

        return result.isLogProducerResultOk();
    }


    private LogRecordHelper() {
    }

    /**
     * The holder class is initialised on the first call, so the instance is created lazily, and
     * the JVM's class initialisation makes that thread-safe.
     */
    public static LogRecordHelper getInstance() {
        return LogHelperHolder.instance;
    }

    private static class LogHelperHolder {
        public static final LogRecordHelper instance = new LogRecordHelper();
    }
}
