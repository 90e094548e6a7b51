package com.soldanex.hps.wifi.api;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Turns the device's Wi-Fi access point on or off on API levels below 26, where the public API has
 * no hotspot. It goes through WifiManager's hidden setWifiApEnabled.
 */
public class wifiHotSpots {
    private final WifiManager wifiManager;
    private WifiConfiguration wifiConfiguration;

    public wifiHotSpots(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts an access point with the given SSID and WPA2 passphrase. Returns false when the
     * platform refuses the call or lacks the method.
     */
    public boolean setHotSpot(String ssid, String passphrase) {
        wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = ssid;
        wifiConfiguration.preSharedKey = passphrase;
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        return startHotSpot(true);
    }

    /**
     * Turns the access point on with the last configuration, or off. Wi-Fi is turned off first,
     * since the radio cannot be a client and an access point at once.
     */
    public boolean startHotSpot(boolean enable) {
        try {
            if (enable)
                wifiManager.setWifiEnabled(false);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, wifiConfiguration, enable);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
