/*
 * Process-wide mutable state for the login flow, held in public static fields: endpoint URLs,
 * listeners, timestamps, progress flags and counters. Only the atomic fields and the volatile one
 * give cross-thread guarantees; the plain fields have no synchronization.
 */
package sytarex;

import android.os.SystemClock;

import loginlistener.AuthListener;
import loginlistener.DataListener;
import loginlistener.SettingsListener;
import loginlistener.UiConfigHolder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginConfig {

    public static String operatorName = "Unknown_Operator";
    public static String accountInitUrlV3 = "https://sy.cl2009.com//flash/accountInit/v3";
    public static String accountInitUrlV4 = "https://sy.cl2009.com//flash/accountInit/v4";
    public static boolean isInitialized = false;
    public static boolean isLoggingEnabled;
    public static AuthListener authListener;
    public static UiConfigHolder uiConfigHolder;
    public static DataListener dataListener;
    public static SettingsListener settingsListener;
    /**
     * All timestamps are taken when the class loads. Some use wall-clock System.currentTimeMillis
     * and others SystemClock.uptimeMillis, which stops during deep sleep, so only subtract values
     * taken from the same clock.
     */
    public static long initTimeMillis = System.currentTimeMillis();
    public static boolean enableFlag = true;
    public static int retryLimit = 4;
    public static long loginStartTimeMillis = System.currentTimeMillis();
    /**
     * Because this field is volatile, a write on one thread is seen by readers on other threads
     * without a lock.
     */
    public static volatile long lastUptimeMillis = SystemClock.uptimeMillis();
    public static long preLoginTimeMillis = System.currentTimeMillis();
    public static long startUptimeMillis = SystemClock.uptimeMillis();
    public static long authTimeMillis = System.currentTimeMillis();
    public static long requestUptimeMillis = SystemClock.uptimeMillis();
    public static long resultUptimeMillis = SystemClock.uptimeMillis();
    public static int requestCount = 0;
    public static boolean isSdkBusy = false;
    /**
     * initStarted starts as true, while every other start flag starts as false.
     */
    public static AtomicBoolean initStarted = new AtomicBoolean(true);
    public static AtomicBoolean preLoginStarted = new AtomicBoolean(false);
    public static AtomicBoolean loginStarted = new AtomicBoolean(false);
    public static AtomicBoolean authStarted = new AtomicBoolean(false);
    public static AtomicBoolean closeStarted = new AtomicBoolean(false);
    public static AtomicBoolean dismissStarted = new AtomicBoolean(false);
    public static AtomicInteger callCounter = new AtomicInteger(0);

    public static boolean flagD = true;
    public static boolean flagE = true;
    public static boolean animationEnabled = true;
    public static boolean flagG = true;
    public static boolean flagH = true;
    public static boolean flagI = true;
    public static boolean flagJ = true;
    public static boolean flagK = true;
    public static int errorCount;
    public static ArrayList<String> cachedItems = new ArrayList<>();
}
