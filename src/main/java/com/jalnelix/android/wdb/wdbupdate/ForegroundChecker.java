/*
 * Reports whether the app is in the foreground by asking the AppStatusManager singleton; the
 * context argument is not read.
 */
package com.jalnelix.android.wdb.wdbupdate;

import android.content.Context;

import com.jalnelix.android.lib.ut.core.manager.AppStatusManager;

public class ForegroundChecker {
    public static boolean isForeground(Context context) {
        return AppStatusManager.getInstance().isApplicationForeground();
    }
}
