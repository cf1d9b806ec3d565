// Stand-in for the privacy-proxy library: passes the call on to the PackageManager.
package com.yl.lib.privacy_proxy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PrivacyProxyCall {
    public static class Proxy {
        /**
         * Returns null when the package is not installed.
         */
        public static PackageInfo getPackageInfo(PackageManager manager, String packageName, int flags) {
            try {
                return manager.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
