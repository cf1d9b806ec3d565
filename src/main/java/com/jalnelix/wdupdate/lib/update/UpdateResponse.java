/*
 * Serializable holder of what an update check returns, so it can travel as an intent extra;
 * updateType picks whether and how to update, and the patch fields describe a diff offered beside
 * the full APK at apkUrl.
 */
package com.jalnelix.wdupdate.lib.update;

import java.io.Serializable;

/**
 * 检查更新接口返回的升级信息
 */
public class UpdateResponse implements Serializable {
    public String apkUrl;
    public String md5;
    public long apkSize;
    public String versionName;
    /**
     * 0 无需升级，1 普通升级，2 强制升级
     */
    public int updateType;
    public String patchUrl;
    public String patchMd5;
    public String patchSourceMd5;
    /**
     * Unlike apkSize, patchSize is kept as a String.
     */
    public String patchSize;
    public String title;
    public String description;
    public String imgUrl;

    /**
     * description and imgUrl are left out of this text.
     */
    @Override public String toString() {
        return "UpdateResponse{versionName='" + versionName + "', updateType=" + updateType + ", apkUrl='" + apkUrl
            + "', md5='" + md5 + "', apkSize=" + apkSize + ", patchUrl='" + patchUrl + "', patchMd5='" + patchMd5
            + "', patchSourceMd5='" + patchSourceMd5 + "', patchSize='" + patchSize + "', title='" + title + "'}";
    }
}
