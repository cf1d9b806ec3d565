package com.jalnelix.android.wdb.wdbupdate;

/**
 * 升级插件回调
 */
public interface IUpdatePlugInListener {
    /**
     * 升级插件回调
     *
     * @param updateStatus
     */
    void onUpdateReturn(int updateStatus);

}
