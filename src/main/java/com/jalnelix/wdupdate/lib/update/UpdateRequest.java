/*
 * Serializable holder for the update-check request: a manual-update flag and two int flags.
 */
package com.jalnelix.wdupdate.lib.update;

import java.io.Serializable;

/**
 * 检查更新接口的请求参数
 */
public class UpdateRequest implements Serializable {
    public boolean manualUpdate;
    public int is64Device;
    public int is64Process;
}
