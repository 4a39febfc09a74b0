/*
 * A typed map of player options keyed by name. Each setter stores its value as given and replaces
 * any earlier value under that key, and the getters read it back.
 */
package com.pili.pldroid.player;

import java.util.HashMap;

/**
 * Options for a MediaPlayer, by key. MediaPlayer's setAVOptions reads them.
 */
public class AVOptions {
    private final HashMap<String, Object> mOptions = new HashMap<>();

    public void setInteger(String key, int value) {
        mOptions.put(key, value);
    }

    public void setString(String key, String value) {
        mOptions.put(key, value);
    }

    public void setStringArray(String key, String[] value) {
        mOptions.put(key, value);
    }

    public void setHashMap(String key, HashMap<String, String> value) {
        mOptions.put(key, value);
    }

    public void setByteArray(String key, byte[] value) {
        mOptions.put(key, value);
    }

    public boolean containsKey(String key) {
        return mOptions.containsKey(key);
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    /**
     * Returns defaultValue both when the key is absent and when it holds something other than an
     * Integer, such as a value stored with setString.
     */
    public int getInteger(String key, int defaultValue) {
        Object value = mOptions.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    /**
     * These getters cast without checking. An absent key gives null, and a key stored by a
     * different setter throws ClassCastException.
     */
    public String getString(String key) {
        return (String) mOptions.get(key);
    }

    public String[] getStringArray(String key) {
        return (String[]) mOptions.get(key);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, String> getHashMap(String key) {
        return (HashMap<String, String>) mOptions.get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) mOptions.get(key);
    }
}
