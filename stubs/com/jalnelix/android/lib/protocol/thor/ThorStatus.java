// Stand-in for the Thor protocol client library: the HTTP status of an answer.
package com.jalnelix.android.lib.protocol.thor;

public class ThorStatus {
    public final int code;

    public ThorStatus(int code) {
        this.code = code;
    }
}
