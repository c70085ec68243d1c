/*
 * Maps the numeric app id strings used by the server to readable product names, such as "54" to
 * "Android Airmore". The static block fills one shared HashMap through addMapping when the class
 * is first loaded, and getAppName only reads from it. Each id is a string, not a number, so
 * callers must pass it in exactly that form.
 */
package com.melvovan.client.facade;

import java.util.HashMap;
import java.util.Map;

public class AppNameMap {

    /**
     * The map must be declared above the static block: static initializers run in source order, so
     * if it were moved below, every put in the block would hit a null map.
     */
    private static Map<String, String> mIdNameMap = new HashMap<>();

    /**
     * The constants come in ID and NAME pairs, and all twenty pairs are registered below with
     * distinct ids, so the order of registration does not change any lookup. A new pair needs its
     * own addMapping line, or getAppName returns null for it.
     */
    public final static String APP_ID_AirMore = "54";
    public final static String APP_NAME_AirMore = "Android Airmore";
    public final static String APP_ID_Screenshot = "55";
    public final static String APP_NAME_Screenshot = "Android Screenshot";
    public final static String APP_ID_Browser = "57";
    public final static String APP_NAME_Browser = "Android Browser";
    public final static String APP_ID_PhoneManager = "58";
    public final static String APP_NAME_PhoneManager = "Android Phone Manager";
    public final static String APP_ID_VideoDownloader = "48";
    public final static String APP_NAME_VideoDownloader = "APT Video Downloader";
    public final static String APP_ID_ScreenRecorder = "80";
    public final static String APP_NAME_ScreenRecorder = "Android Screen Recorder";
    public final static String APP_NAME_PhoneTransfer = "Android Phone Transfer";
    public final static String APP_ID_PhoneTransfer = "103";
    public final static String APP_ID_AirMorePlus = "111";
    public final static String APP_NAME_AirMorePlus = "Android Airmore Plus";
    public final static String APP_ID_ApowerMirror = "114";
    public final static String APP_NAME_ApowerMirror = "Android ApowerMirror";
    public final static String APP_NAME_ApowerMirrorTv = "Android ApowerMirror TV";
    public final static String APP_ID_ApowerMirrorTv = "277";
    public final static String APP_ID_ApowerRec = "194";
    public final static String APP_NAME_ApowerRec = "Android ApowerRec";
    public final static String APP_ID_Werewolf = "223";
    public final static String APP_NAME_Werewolf = "Android Werewolf";
    public final static String APP_ID_BeeCut = "249";
    public final static String APP_NAME_BeeCut = "Android BeeCut";
    public final static String APP_ID_PdfConverter = "263";
    public final static String APP_NAME_PdfConverter = "Android PDF Converter";
    public final static String APP_ID_WatermarkManager = "285";
    public final static String APP_NAME_WatermarkManager = "Android Watermark Manager";
    public final static String APP_ID_LightMV = "311";
    public final static String APP_NAME_LightMV = "Android LightMV";
    public final static String APP_ID_LetsView = "355";
    public final static String APP_NAME_LetsView = "Android LetsView";
    public final static String APP_ID_BackgroundEraser = "367";
    public final static String APP_NAME_BackgroundEraser = "Android Background Eraser";
    public final static String APP_NAME_LetsViewTv = "TV LetsView";
    public final static String APP_ID_LetsViewTv = "387";
    public final static String APP_ID_MindMap = "401";
    public final static String APP_NAME_MindMap = "Android Mindmap";

    static {
        // Runs once, when the class is initialized, before any call to getAppName can read the
        // map.
        addMapping(APP_ID_VideoDownloader, APP_NAME_VideoDownloader);
        addMapping(APP_ID_AirMore, APP_NAME_AirMore);
        addMapping(APP_ID_Screenshot, APP_NAME_Screenshot);
        addMapping(APP_ID_Browser, APP_NAME_Browser);
        addMapping(APP_ID_PhoneManager, APP_NAME_PhoneManager);
        addMapping(APP_ID_ScreenRecorder, APP_NAME_ScreenRecorder);
        addMapping(APP_ID_PhoneTransfer, APP_NAME_PhoneTransfer);
        addMapping(APP_ID_AirMorePlus, APP_NAME_AirMorePlus);
        addMapping(APP_ID_ApowerMirror, APP_NAME_ApowerMirror);
        addMapping(APP_ID_ApowerRec, APP_NAME_ApowerRec);
        addMapping(APP_ID_Werewolf, APP_NAME_Werewolf);
        addMapping(APP_ID_BeeCut, APP_NAME_BeeCut);
        addMapping(APP_ID_PdfConverter, APP_NAME_PdfConverter);
        addMapping(APP_ID_ApowerMirrorTv, APP_NAME_ApowerMirrorTv);
        addMapping(APP_ID_WatermarkManager, APP_NAME_WatermarkManager);
        addMapping(APP_ID_LightMV, APP_NAME_LightMV);
        addMapping(APP_ID_LetsView, APP_NAME_LetsView);
        addMapping(APP_ID_BackgroundEraser, APP_NAME_BackgroundEraser);
        addMapping(APP_ID_LetsViewTv, APP_NAME_LetsViewTv);
        addMapping(APP_ID_MindMap, APP_NAME_MindMap);
    }

    /**
     * A second call with the same id would replace the earlier name, because HashMap.put
     * overwrites.
     */
    private static void addMapping(String id, String name) {
        mIdNameMap.put(id, name);
    }

    /**
     * Returns null for an id that was never registered, and also for a null id. For example, "401"
     * gives "Android Mindmap" and "56" gives null.
     */
    public static String getAppName(String appID) {
        return mIdNameMap.get(appID);
    }

}
