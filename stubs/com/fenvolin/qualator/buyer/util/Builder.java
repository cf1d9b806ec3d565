// Stand-in for the host app's build information: this host is a development build.
package com.fenvolin.qualator.buyer.util;

public class Builder {
    public static boolean isRelease() {
        return false;
    }
}
