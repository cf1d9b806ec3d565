// Stand-in for the host app's key-value store, kept in SharedPreferences.
package com.fenvolin.qualator.buyer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FileUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("buyer_file_util", Context.MODE_PRIVATE);
    }

    public static String loadString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int loadInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * The default is given as a decimal string.
     */
    public static long loadLong(Context context, String key, String defValue) {
        return prefs(context).getLong(key, Long.parseLong(defValue));
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean loadBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void clearValue(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
