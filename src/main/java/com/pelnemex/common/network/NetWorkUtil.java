package com.pelnemex.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnemex.common.HandlerUtil;
import com.pelnemex.common.Thread.ThreadManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetWorkUtil {
    /** True when an active network is connected. */
    public static boolean isConnectNet(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetConnect(Context context) {
        return isConnectNet(context);
    }

    public interface IpCallback {
        void onIp(String ip);
    }

    /**
     * Hands the device's own address on its network (the first one that is not loopback, or "" when
     * there is none) to the callback, on the main thread.
     */
    public static void getPublicIpAddress(Context context, IpCallback callback) {
        ThreadManager.getShortPool().execute(() -> {
            String ip = "";
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (!address.isLoopbackAddress() && ip.isEmpty()) ip = address.getHostAddress();
                    }
                }
            } catch (Exception ignored) {
            }
            String found = ip;
            HandlerUtil.getMainHandler().post(() -> callback.onIp(found));
        });
    }
}
