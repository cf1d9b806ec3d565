// Stand-in for the host's plug-in framework: the running application.
package com.qualator.framework;

import android.content.Context;

public class Framework {
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
