// Stand-in for the Thor protocol client library: the answer of one API call.
package com.jalnelix.android.lib.protocol.thor;

public interface ThorCallback<T> {
    void onSuccess(ThorStatus status, T data);

    void onFailure(ThorException e);
}
