package com.soldanex.hps.stubs;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the device's Wi-Fi service, which Robolectric has no local-only hotspot for:
 * startLocalOnlyHotspot hands the callback a reservation with a generated SSID and WPA2 key, on
 * the given handler, and closing the reservation ends it. Everything else is Robolectric's
 * ShadowWifiManager. Registered for the tests and the launcher in robolectric.properties.
 */
@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    @RealObject
    private WifiManager wifiManager;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + new Random().nextInt(9000)))
                .setPassphrase(UUID.randomUUID().toString().substring(0, 13), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        WifiManager.LocalOnlyHotspotReservation reservation = wifiManager.new LocalOnlyHotspotReservation(config);
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.onStarted(reservation));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
    }
}
