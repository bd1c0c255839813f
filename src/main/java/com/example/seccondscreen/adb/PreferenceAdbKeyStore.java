/*
 * Stores one byte array as Base64 text under a fixed preference key and reads it back; get returns
 * null until put has run once.
 */
package com.example.seccondscreen.adb;

import android.content.SharedPreferences;
import android.util.Base64;

/** Keeps the adb private key (PKCS#8) in SharedPreferences, Base64-encoded. */
public class PreferenceAdbKeyStore {
    private static final String KEY = "adbkey";
    private final SharedPreferences prefs;

    public PreferenceAdbKeyStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public byte[] get() {
        String s = prefs.getString(KEY, null);
        return s == null ? null : Base64.decode(s, Base64.NO_WRAP);
    }

    public void put(byte[] pkcs8) {
        // commit writes synchronously, so the key is saved before put returns.
        prefs.edit().putString(KEY, Base64.encodeToString(pkcs8, Base64.NO_WRAP)).commit();
    }
}
