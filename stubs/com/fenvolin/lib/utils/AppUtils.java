// Stand-in for the host's app utilities: the installed version name.
package com.fenvolin.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
