/*
 * Reports install and order events for ad attribution. getTrackInfoAndInstall fetches attribution
 * data once, caches the bean as JSON in shared preferences under ADVERTISE_INFO and sends an
 * install event. reportOrderAdsToAliyun later reads that cached bean and sends an order event, so
 * it sends nothing until a track_info has been cached. Both events decode the Base64 track_info
 * into a map, add device and event fields, and send the map as GET query parameters, synchronously
 * on the io scheduler. Failures are printed or dropped.
 */
package com.pelnemex.tracker.advertise;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnemex.common.DeviceUtil;
import com.pelnemex.common.LocalEnvUtil;
import com.pelnemex.common.SpUtils;
import com.pelnemex.tracker.bean.AdvertiseInfo;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class AdvertiseTrackHelper {

    public static final String QUERY_ADVERTISE_URL = "https://download.cdn-vendor.example/api/client/info";

    public static final String REPORT_ADVERTISE_TOALIYUN_URL = "https://wx-analytics.cn-hongkong.log.aliyuncs.com/logstores/conversion/track_ua.gif?APIVersion=0.6.0";

    public static final String ADVERTISE_INFO = "advertise_info";
    private static AdvertiseTrackHelper advertiseTrackHelper;

    private AdvertiseTrackHelper() {
    }

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * threads that both saw null from each building one.
     */
    public static AdvertiseTrackHelper getInstance() {
        if (advertiseTrackHelper == null) {
            synchronized (AdvertiseTrackHelper.class) {
                if (advertiseTrackHelper == null) {
                    advertiseTrackHelper = new AdvertiseTrackHelper();
                }
            }
        }
        return advertiseTrackHelper;
    }

    /**
     * Returns the subscription so the caller can dispose of it; once a track_info is cached, the
     * source completes with no item, so the install event is sent only while nothing usable is
     * cached.
     */
    public Disposable getTrackInfoAndInstall(Context context) {

        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                String summaryStr = SpUtils.getString(context, ADVERTISE_INFO);

                AdvertiseInfo.AdvertiseBean storedBean = new Gson().fromJson(summaryStr, AdvertiseInfo.AdvertiseBean.class);

                // only query the track info when none has been stored yet
                if (storedBean == null || TextUtils.isEmpty(storedBean.track_info)) {
                    // getTrackinfo blocks on the network here, which is why the chain is
                    // subscribed on the io scheduler; its result is either a parsed AdvertiseInfo
                    // or the caught exception.
                    emitter.onNext(getTrackinfo(context));
                }

                emitter.onComplete();
            }
        }).map(new Function<Object, AdvertiseInfo.AdvertiseBean>() {
            @Override
            public AdvertiseInfo.AdvertiseBean apply(Object o) throws Exception {
                // Only a parsed AdvertiseInfo is cached and passed on; anything else, such as the
                // exception getTrackinfo returns on failure, maps to null.
                if (o instanceof AdvertiseInfo) {
                    AdvertiseInfo advertiseInfo = (AdvertiseInfo) o;
                    // The bean is cached only when it carries a non-empty track_info, so a
                    // response without one leaves the next call free to query again.
                    if (advertiseInfo.data != null && !TextUtils.isEmpty(advertiseInfo.data.track_info)) {
                        String advertiseInfoStr = new Gson().toJson(advertiseInfo.data);
                        SpUtils.putString(context, ADVERTISE_INFO, advertiseInfoStr);
                    }
                    return advertiseInfo.data;
                }
                return null;
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<AdvertiseInfo.AdvertiseBean>() {
            @Override
            public void accept(AdvertiseInfo.AdvertiseBean advertiseBean) {
                if (advertiseBean != null) {
                    installAdsToAliyun(context, advertiseBean);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {

            }
        });

    }

    /**
     * Synchronous GET carrying the OS version, locale, time zone, screen size and process name; it
     * returns the exception instead of throwing, so the caller has to check the returned type.
     */
    private Object getTrackinfo(Context context) {
        try {
            GetBuilder getBuilder = OkHttpUtils.get().url(QUERY_ADVERTISE_URL);
            getBuilder.addParams("ot", "3");
            getBuilder.addParams("ov", Build.VERSION.RELEASE);
            // mt and ct each read the clock separately, so they can differ by a millisecond.
            getBuilder.addParams("mt", String.valueOf(System.currentTimeMillis()));
            getBuilder.addParams("ct", String.valueOf(System.currentTimeMillis()));
            getBuilder.addParams("cl", LocalEnvUtil.getLocalLanguageCountry());
            getBuilder.addParams("tz", LocalEnvUtil.getTimeZone());
            getBuilder.addParams("sw", String.valueOf(DeviceUtil.getWindowWidth(context)));
            getBuilder.addParams("sh", String.valueOf(DeviceUtil.getWindowHeight(context)));
            getBuilder.addParams("pn", DeviceUtil.getAppProcessName(context));

            Response response = getBuilder.build().execute();
            ResponseBody body = response.body();
            // The whole body is parsed straight into AdvertiseInfo; no HTTP status is checked, so
            // an error body is parsed the same way.
            return new Gson().fromJson(body.string(), AdvertiseInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }

    }

    /**
     * Decodes track_info from Base64 to JSON and parses it into a map, returning silently if there
     * is no track_info or the JSON is null; for example, a track_info that decodes to {"cid":"7"}
     * is sent as cid=7 plus the five fields added below. These fixed keys overwrite any keys of
     * the same name in the decoded map.
     */
    private void installAdsToAliyun(Context context, AdvertiseInfo.AdvertiseBean advertiseBean) {
        try {
            HashMap adsMap = null;

            String trackInfoJson;
            if (!TextUtils.isEmpty(advertiseBean.track_info)) {

                trackInfoJson = new String(Base64.decode(advertiseBean.track_info, Base64.DEFAULT));
                adsMap = new Gson().fromJson(trackInfoJson, HashMap.class);
            }
            if (adsMap == null) {
                return;
            }

            GetBuilder getBuilder = OkHttpUtils.get().url(REPORT_ADVERTISE_TOALIYUN_URL);
            adsMap.put("__topic__", "android");
            adsMap.put("action", "install");
            adsMap.put("app_name", DeviceUtil.getAppProcessName(context));
            adsMap.put("device_id", DeviceUtil.getNewDeviceId(context));
            adsMap.put("os_version", Build.VERSION.RELEASE);

            getBuilder.params(adsMap);
            Response response = getBuilder.build().execute();
            response.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fire-and-forget: the source emits no item, only runs uploadOrderInfo on the io scheduler and
     * completes, so the success consumer is never called.
     */
    public Disposable reportOrderAdsToAliyun(Context context,String order_id,String product_id,String product_name) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {

                uploadOrderInfo(context,order_id,product_id,product_name);

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // subscribe success
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // subscribe error
            }
        });

    }

    private void uploadOrderInfo(Context context,String order_id,String product_id,String product_name) {
        try {
            String summaryStr = SpUtils.getString(context, ADVERTISE_INFO);

            AdvertiseInfo.AdvertiseBean advertiseBean = new Gson().fromJson(summaryStr, AdvertiseInfo.AdvertiseBean.class);
            // Without a bean cached by getTrackInfoAndInstall the order is dropped; an empty or
            // missing stored string parses to null here.
            if (advertiseBean == null || TextUtils.isEmpty(advertiseBean.track_info)) {
                return;
            }

            HashMap adsMap = null;

            String trackInfoJson;
            if (!TextUtils.isEmpty(advertiseBean.track_info)) {

                trackInfoJson = new String(Base64.decode(advertiseBean.track_info, Base64.DEFAULT));
                adsMap = new Gson().fromJson(trackInfoJson, HashMap.class);
            }
            if (adsMap == null) {
                return;
            }

            GetBuilder getBuilder = OkHttpUtils.get().url(REPORT_ADVERTISE_TOALIYUN_URL);
            adsMap.put("__topic__", "android");
            adsMap.put("action", "order");
            adsMap.put("app_name", DeviceUtil.getAppProcessName(context));
            adsMap.put("device_id", DeviceUtil.getNewDeviceId(context));
            adsMap.put("os_version", Build.VERSION.RELEASE);
            adsMap.put("order_id", order_id);
            adsMap.put("product_id", product_id);
            adsMap.put("product_name", product_name);
            adsMap.put("quantity", "1");

            getBuilder.params(adsMap);
            // Sent synchronously on the thread that reportOrderAdsToAliyun places on the io
            // scheduler; any exception is printed and the order event is lost.
            Response response = getBuilder.build().execute();
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
