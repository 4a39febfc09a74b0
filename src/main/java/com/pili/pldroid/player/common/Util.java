/*
 * Static helpers that read device, network and app facts from a Context and answer with plain
 * strings. Where a system service or value is missing, they fall back to empty text, "None",
 * "Unknown" or null. They keep no state of their own; getDeviceId reads from the app's shared
 * preferences.
 */
package com.pili.pldroid.player.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * What the device and the app say of themselves: network, Wi-Fi and phone info, the app's name
 * and version, and the device id that MediaPlayer saves from the sdk-id option.
 */
public class Util {

    /**
     * "WIFI", "None" when not connected, the mobile network's type (such as "LTE"), or "Unknown".
     */
    public static String netType(Context context) {
        // A missing service and a disconnected network both give None, and this is checked before
        // the network type.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "None";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        String subtype = info.getSubtypeName();
        // A mobile network with no subtype name falls through to Unknown, as does any other
        // connection type.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE && subtype != null && !subtype.isEmpty()) {
            return subtype;
        }
        return "Unknown";
    }

    /**
     * The Wi-Fi network's name and its signal strength in dBm.
     */
    public static String[] getWifiInfo(Context context) {
        // Asks through the application context, so the manager is not tied to a shorter-lived
        // context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info == null) {
            return new String[] {"", ""};
        }
        // A null SSID becomes empty text; the RSSI is always printed as a number.
        return new String[] {replaceNull(info.getSSID()), String.valueOf(info.getRssi())};
    }

    /**
     * The carrier's name and the cell signal strength in dBm, "" where unknown.
     */
    public static String[] getPhoneInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return new String[] {"", ""};
        }
        SignalStrength signal = tm.getSignalStrength();
        String dbm = "";
        // Only the first reported cell signal is used. With none, the dBm value stays empty.
        if (signal != null && !signal.getCellSignalStrengths().isEmpty()) {
            dbm = String.valueOf(signal.getCellSignalStrengths().get(0).getDbm());
        }
        return new String[] {replaceNull(tm.getNetworkOperatorName()), dbm};
    }

    public static String replaceNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Whether the text is a whole number; signal strengths are negative.
     */
    public static boolean isNumber(String value) {
        // Accepts an optional minus sign followed by digits only: "-67" passes, while "", "-",
        // "1.5" and null fail.
        return value != null && value.matches("-?\\d+");
    }

    public static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String appVersion(Context context) {
        // Returns null when the package manager does not know this app's own package name.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The id saved from the sdk-id option, or null before one was saved.
     */
    public static String getDeviceId(Context context) {
        // Mode 0 keeps the preferences file private to the app.
        return context.getSharedPreferences("qos", 0).getString("deviceId", null);
    }
}
