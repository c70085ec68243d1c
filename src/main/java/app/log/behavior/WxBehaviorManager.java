/*
 * A single shared holder for the context, log config, credentials, global extras, extra provider
 * and result callback that LogRecordHelper reads on each upload. init or initForUser must run
 * first; otherwise uploads return false for lack of a config. Setters return this so calls can be
 * chained. Fields are plain and unsynchronised.
 */
package app.log.behavior;

import android.content.Context;

import com.pelnemex.wxbehavior.api.WxBehaviorResult;

import config.WxBehaviorConfig;
import config.WxBehaviorCredentials;

import java.util.HashMap;
import java.util.Map;

public class WxBehaviorManager {

    private Context context;
    private WxBehaviorConfig logConfig;
    private WxBehaviorCredentials credentials;
    private Map<String, String> extras;
    private ExtraProvider extraProvider;

    /**
     * Lazily falls back to default credentials when none were set or null was passed.
     */
    public WxBehaviorCredentials getCredentials() {
        if(credentials == null){
            credentials = new WxBehaviorCredentials("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        }
        return credentials;
    }
    /**
     * Replaces all three values. LogRecordHelper caches its client after the first successful
     * creation, so a later init does not change where logs are sent.
     */
    public WxBehaviorManager init(Context context, WxBehaviorConfig wxBehaviorConfig, WxBehaviorCredentials wxBehaviorCredentials){
       this.context = context;
       this.logConfig = wxBehaviorConfig;
       this.credentials = wxBehaviorCredentials;
       return this;
    }
    public WxBehaviorManager initForUser(Context context,String userId){
        init(context,new WxBehaviorConfig("cn-hongkong.log.aliyuncs.com", "wx-user-behavior", userId, "WxBehavior", "WxBehavior"),new WxBehaviorCredentials("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET"));
        return this;
    }
    /**
     * A null map is replaced by a new HashMap; otherwise the caller's own map is changed. For
     * example, addFlagAndUpload("clicked", null) uploads {clicked=1}.
     */
    public boolean addFlagAndUpload(String flag,Map<String, String> extras){
        if(extras == null){
            extras = new HashMap<>();
        }
        extras.put(flag,"1");
        return upload(extras);
    }

    /**
     * Receives each send result forwarded by LogRecordHelper's producer callback; while it is
     * null, results are dropped.
     */
    private ResultCallback resultCallback;

    private WxBehaviorManager() {
    }

    public static WxBehaviorManager getInstance() {
        return ManagerHolder.instance;
    }
    ResultCallback getResultCallback() {
        return resultCallback;
    }


    public Map<String, String> getExtras() {
        return extras;
    }

    public Context getContext() {
        return context;
    }

    ExtraProvider getExtraProvider() {
        return extraProvider;
    }
    WxBehaviorConfig getLogConfig() {
        return logConfig;
    }

    private static class ManagerHolder {
        public static final WxBehaviorManager instance = new WxBehaviorManager();
    }

    public interface ResultCallback {
        void onResult(WxBehaviorResult result, String errorMessage, String logBytes, int rawLength, int compressedLength);
    }
    public interface ExtraProvider {
        Map<String, String> getExtras();
    }
    public WxBehaviorManager setCredentials(WxBehaviorCredentials credentials) {
        this.credentials = credentials;
        return this;
    }
    /**
     * Stored by reference, so later changes to the map show up in later uploads.
     */
    public WxBehaviorManager setExtras(Map<String, String> extras) {
        this.extras = extras;
        return this;
    }
    public WxBehaviorManager setExtraProvider(ExtraProvider extraProvider) {
        this.extraProvider = extraProvider;
        return this;
    }
    public boolean upload (Map<String, String> extraMap){
      return LogRecordHelper.getInstance().uploadLogRecord(extraMap);
    }

}
