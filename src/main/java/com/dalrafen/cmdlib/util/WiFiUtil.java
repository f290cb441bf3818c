/*
 * Holds the Wi-Fi system service for the whole process, built once through getInstance and keeping
 * only the application context. getWifiManager fetches and caches the manager; isWifiEnable and
 * getMacAddress read only that cached field, so they answer false and null until getWifiManager
 * has run once.
 */
package com.dalrafen.cmdlib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiUtil {
    private static WiFiUtil mWiFiUtil;
    private Context mContext;
    //wifi的manager
    private WifiManager mWiFiManager;

    private WiFiUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    public static WiFiUtil getInstance(Context context) {
        if (mWiFiUtil == null) {
            synchronized (WiFiUtil.class) {
                if (mWiFiUtil == null) {
                    mWiFiUtil = new WiFiUtil(context);
                }
            }
        }
        return mWiFiUtil;
    }

    @SuppressLint("WifiManagerLeak")
    public WifiManager getWifiManager() {
        if (mWiFiManager == null && mContext != null) {
            mWiFiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return mWiFiManager;
    }

    public boolean isWifiEnable() {
        if (mWiFiManager != null) {
            return mWiFiManager.isWifiEnabled();
        }
        return false;
    }

    public String getMacAddress() {
        if (mWiFiManager != null) {
            WifiInfo info = mWiFiManager.getConnectionInfo();
            // Empty string when there is no connection info or no MAC, otherwise the MAC without
            // colons, e.g. aa:bb:cc:01:02:03 becomes aabbcc010203.
            return info == null ? "" : info.getMacAddress() == null ? "" : info.getMacAddress().replace(":", "");
        }
        return null;
    }

}
