// Stand-in for the Thor protocol client library: a failed call.
package com.jalnelix.android.lib.protocol.thor;

public class ThorException extends Exception {
    public ThorException(String message, Throwable cause) {
        super(message, cause);
    }
}
