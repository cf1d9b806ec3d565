// Stand-in for the host's plug-in framework: an activity outside a plug-in keeps its own context
// and theme, so both are handed through unchanged.
package com.qualator.framework.bundle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PluginPresenter {
    public PluginPresenter(Activity activity) {
    }

    public Context createContext(Context base) {
        return base;
    }

    /**
     * 0: no replacement theme.
     */
    public int getTheme(int resid) {
        return 0;
    }

    public void onCreate() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void startActivityForResult(Intent intent) {
    }
}
