/*
 * Filters log calls against a static threshold before passing them to android.util.Log; the class
 * has only info and error calls.
 */
package com.pili.pldroid.player.common;

import android.util.Log;

/**
 * Logs through android.util.Log. Levels run from 0 (everything) to LEVEL_NUM - 1 (errors only),
 * as Log's VERBOSE to ERROR; a message is logged when its level is at least the one set.
 */
public class Logger {
    public static final int LEVEL_NUM = 5;

    /**
     * The default is Log.INFO - Log.VERBOSE, which is 2, so both i and e log. Setting 3 or 4 keeps
     * errors only, and 5 silences both.
     */
    private static int sLevel = Log.INFO - Log.VERBOSE;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO - Log.VERBOSE) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR - Log.VERBOSE) {
            Log.e(tag, msg);
        }
    }
}
