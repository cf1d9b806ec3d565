// Stand-in for the tracking library's app status manager: the app is in the foreground when the
// system ranks its process as foreground.
package com.jalnelix.android.lib.ut.core.manager;

import android.app.ActivityManager;

public class AppStatusManager {
    private static final AppStatusManager instance = new AppStatusManager();

    public static AppStatusManager getInstance() {
        return instance;
    }

    public boolean isApplicationForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
