/*
 * Callback that hands an update check's result code and response back.
 */
package com.jalnelix.wdupdate.lib.update;

/**
 * 版本更新回调
 */
public interface UpdateCallback {

    void onUpdateResult(int result, UpdateResponse response);
}
