/*
 * Observable record of one download task, built either from an update check response or from a
 * plain download target. Observers added by DownloadManager receive the instance itself on each
 * status change through the setStatus methods, which also write statusType, progress, total and
 * msg. For update responses finalUrl tracks the URL last attempted, and getUpdateStat derives from
 * it whether the patch or the full package was used. Fields are public and written directly by
 * DownloadManager and MergeMsgReceiver.
 */
package com.jalnelix.wdupdate.lib.download;

import android.text.TextUtils;

import com.jalnelix.wdupdate.lib.R;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.UpdateFileUtil;
import update.download.DownloadTarget;

import java.io.Serializable;
import java.util.Observable;

/**
 * 下载任务信息
 */
public class DownloadInfo extends Observable implements Serializable {

    public String apkUrl;
    /**
     * Set from the response body's content length; progress counts bytes written so far.
     */
    public long total;
    public long progress;
    public String fileName;
    public String filePath;
    public String apkMd5;
    public String finalUrl;
    public String apkVersion;
    public long apkSize;
    public int updateType;
    public String patchUrl;
    public String patchMd5;
    public String patchSourceMd5;
    public boolean isPatchFirst;
    public boolean isSilent;
    public String patchSize;
    public String notifyTitle;
    public String msg;

    /**
     * Holds one of the STATUS_ values below.
     */
    public int statusType;
    /**
     * 下载任务状态：等待下载
     */
    public static final int STATUS_START = 0;
    /**
     * 下载任务状态：下载中
     */
    public static final int STATUS_DOWNLOADING = 1;
    /**
     * 下载任务状态：下载成功
     */
    public static final int STATUS_SUCCESS = 2;
    /**
     * 下载任务状态：下载失败
     */
    public static final int STATUS_ERROR = 3;

    /**
     * Values returned by getUpdateStat.
     */
    public static final String UPDATE_STATUS_ERROR = "0";
    public static final String UPDATE_STATUS_APK_SUCCESS = "1";
    public static final String UPDATE_STATUS_PATCH_SUCCESS = "2";

    /**
     * Non-silent tasks are patch-first: isSilent=false gives isPatchFirst=true and
     * finalUrl=patchUrl, while a silent task starts from apkUrl. Needs WdUpdate initialized,
     * because the notification title is read from its context's resources.
     */
    public static DownloadInfo of(UpdateResponse response, boolean isSilent) {
        DownloadInfo info = new DownloadInfo();
        info.apkUrl = response.apkUrl;
        info.apkMd5 = response.md5;
        info.fileName = "update.apk";
        info.apkVersion = response.versionName;
        info.apkSize = response.apkSize;
        info.updateType = response.updateType;
        info.patchUrl = response.patchUrl;
        info.patchMd5 = response.patchMd5;
        info.patchSourceMd5 = response.patchSourceMd5;
        info.isPatchFirst = !isSilent;
        info.isSilent = isSilent;
        info.statusType = DownloadInfo.STATUS_START;
        info.finalUrl = !isSilent ? response.patchUrl : response.apkUrl;
        info.patchSize = response.patchSize;
        info.notifyTitle =
            WdUpdate.getInstance().getContext().getResources().getString(R.string.LibUpdateToast_IsUpdating);
        return info;
    }

    /**
     * Minimal task for a single-file download: no MD5, version or patch fields, and the
     * notification title is the file name taken from the URL.
     */
    public static DownloadInfo of(DownloadTarget target, boolean isSilent) {
        DownloadInfo info = new DownloadInfo();
        info.apkUrl = target.getFileUrl();
        info.isSilent = isSilent;
        info.notifyTitle = UpdateFileUtil.getFileNameFromUrl(target.getFileUrl());
        return info;
    }

    public void setStatusStart() {
        statusType = STATUS_START;
        // setChanged must precede each notifyObservers, otherwise Observable skips the
        // notification.
        setChanged();
        notifyObservers(this);
    }

    /**
     * Called once per buffer read during a download, so observers see a change for every chunk
     * written.
     */
    public void setStatusDownloading(long progress) {
        statusType = STATUS_DOWNLOADING;
        this.progress = progress;
        setChanged();
        notifyObservers(this);
    }

    public void setStatusDownloading(long total, long progress) {
        statusType = STATUS_DOWNLOADING;
        this.total = total;
        this.progress = progress;
        setChanged();
        notifyObservers(this);
    }

    public void setStatusSuccess() {
        statusType = STATUS_SUCCESS;
        setChanged();
        notifyObservers(this);
    }

    public void setStatusError(String msg) {
        statusType = STATUS_ERROR;
        this.msg = msg;
        setChanged();
        notifyObservers(this);
    }

    @Override public String toString() {
        return "DownloadInfo{"
            + "apkUrl='"
            + apkUrl
            + '\''
            + ", total="
            + total
            + ", progress="
            + progress
            + ", fileName='"
            + fileName
            + '\''
            + ", filePath='"
            + filePath
            + '\''
            + ", apkMd5='"
            + apkMd5
            + '\''
            + ", finalUrl='"
            + finalUrl
            + '\''
            + ", apkVersion='"
            + apkVersion
            + '\''
            + ", apkSize="
            + apkSize
            + ", updateType="
            + updateType
            + ", patchUrl='"
            + patchUrl
            + '\''
            + ", patchMd5='"
            + patchMd5
            + '\''
            + ", patchSourceMd5='"
            + patchSourceMd5
            + '\''
            + ", isPatchFirst="
            + isPatchFirst
            + ", statusType="
            + statusType
            + '}';
    }

    /**
     * 升级状态 0错误码，1全量包升级成功，2差量包升级成功
     */
    public String getUpdateStat() {
        // Returns 0 when no URL was attempted, 2 when the last attempt was the patch URL,
        // otherwise 1. E.g. after a patch fails and the full apk is fetched, finalUrl equals
        // apkUrl, so the result is 1.
        if(TextUtils.isEmpty(finalUrl)){
            return UPDATE_STATUS_ERROR;
        }
        if(!TextUtils.isEmpty(finalUrl)
            && !TextUtils.isEmpty(patchUrl)
            &&finalUrl.equals(patchUrl)){
                return UPDATE_STATUS_PATCH_SUCCESS;
        }
        return UPDATE_STATUS_APK_SUCCESS;
    }
}
