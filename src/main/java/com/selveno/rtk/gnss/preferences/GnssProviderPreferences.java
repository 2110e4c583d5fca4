/*
 * Stores the GNSS baud rate, provider type string and auto-connect flag in the app's default
 * SharedPreferences. Each setter commits asynchronously with apply(). When a key is unset, the
 * getters fall back to 38400, the string form of INTERNAL, and false. clear() empties the whole
 * default preferences file, not only these three keys.
 */
package com.selveno.rtk.gnss.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.selveno.rtk.gnss.GnssProviderType;

public class GnssProviderPreferences {
    private static final String KEY_BAUDRATE = "baudrate";
    private static final String KEY_PROVIDER_TYPE = "provider_type";
    private static final String KEY_AUTO_CONNECT = "auto_connect";

    private final SharedPreferences prefs;

    public GnssProviderPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setBaudrate(int baudrate) {
        prefs.edit().putInt(KEY_BAUDRATE, baudrate).apply();
    }

    public int getBaudrate() {
        return prefs.getInt(KEY_BAUDRATE, 38400); // default
    }

    public void setProvider(String provider) {
        prefs.edit().putString(KEY_PROVIDER_TYPE, provider).apply();
    }

    public String getProvider() {
        // The stored value is a plain string, so callers compare it against the enum's toString()
        // form rather than the constant.
        return prefs.getString(KEY_PROVIDER_TYPE, GnssProviderType.INTERNAL.toString()); // default
    }

    public void setAutoConnect(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_CONNECT, enabled).apply();
    }

    public boolean isAutoConnect() {
        return prefs.getBoolean(KEY_AUTO_CONNECT, false); // default false
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
