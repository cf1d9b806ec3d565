// Stand-in for the host app's log helper.
package com.fenvolin.qualator.buyer.util;

import com.fenvolin.lib.log.Logger;

public class LogUtil {
    private static final Logger logger = new Logger("buyer");

    public static Logger getLogger() {
        return logger;
    }
}
