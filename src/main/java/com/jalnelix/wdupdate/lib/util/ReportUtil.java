/*
 * Turns download and update events into flat string maps and hands them to the tracker that the
 * WdUpdate adaptee manager supplies. Each public method maps its fields onto the same twelve
 * buildReport parameters and fills the unused ones with empty strings. buildReport then adds the
 * SDK version and the current Wi-Fi state. Reports are sent only when the SDK is not in debug
 * mode, which is the opposite of Logger2's gate.
 */
package com.jalnelix.wdupdate.lib.util;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.download.DownloadInfo;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;

import java.util.Map;

/**
 * 上报工具类
 */
public class ReportUtil {

    public static void reportDownload(DownloadInfo info, boolean isSuccess, String downloadTime) {
        if (info == null) {
            return;
        }

        // A failed download replaces the info's own status with the error status.
        String status = isSuccess ? info.getUpdateStat() : DownloadInfo.UPDATE_STATUS_ERROR;
        // monitorType "0" is shared with reportUpdate, while reportUpdateStatus sends "1".
        buildReport(info.apkVersion, "0", status,
                String.valueOf(info.updateType),
                info.apkUrl,
                info.patchUrl,
                info.finalUrl,
                downloadTime,
                info.msg, String.valueOf(info.isSilent),
                String.valueOf(info.apkSize), String.valueOf(info.patchSize));
    }

    public static void reportUpdate(UpdateResponse response, String errorMsg) {
        // Nothing is sent without an error message, so this path reports only failures, with the
        // status fixed at "0".
        if (response == null || TextUtils.isEmpty(errorMsg)) return;
        buildReport(response.versionName,
                "0",
                "0",
                String.valueOf(response.updateType),
                response.apkUrl,
                response.patchUrl,
                "",
                "",
                errorMsg,
                "",
                String.valueOf(response.apkSize),
                response.patchSize);
    }

    public static void reportUpdateStatus(UpdateResponse response, String status) {
        // Status reports need a non-empty status and leave every URL-result, timing and error
        // field empty.
        if (response == null || TextUtils.isEmpty(status)) return;
        buildReport(response.versionName,
                "1",
                status,
                String.valueOf(response.updateType),
                response.apkUrl,
                response.patchUrl,
                "",
                "",
                "",
                "",
                String.valueOf(response.apkSize),
                String.valueOf(response.patchSize));
    }

    private static void buildReport(String apkVersion, String monitorType, String status,
                                    String updateType, String originalApkUrl, String patchUrl,
                                    String finalUrl, String apkGetTime, String errorMsg,
                                    String isAutoDown,
                                    String apkSize, String patchSize) {
        // A capacity of 15 holds the 14 keys put below without the map having to grow.
        ArrayMap<String, String> reportMap = new ArrayMap<>(15);
        reportMap.put("apkVersion", apkVersion);
        reportMap.put("monitorType", monitorType);
        reportMap.put("status", status);
        reportMap.put("updateType", updateType);
        reportMap.put("originalApkUrl", originalApkUrl);
        reportMap.put("patchUrl", patchUrl);
        reportMap.put("finalUrl", finalUrl);
        reportMap.put("apkGetTime", apkGetTime);
        reportMap.put("errorMsg", errorMsg);
        reportMap.put("isAutoDown", isAutoDown);
        reportMap.put("apkSize", apkSize);
        reportMap.put("patchSize", patchSize);
        reportMap.put("sdkVersion", WdUpdate.SDK_VERSION);
        // netStat is read when the report is built, so it reflects the network at report time, not
        // at the time the download ran.
        reportMap.put("netStat", UpdateUtil.isWifiConnected() ? "1" : "0");

        sendReport(reportMap);
    }

    private static void sendReport(Map<String, String> map) {
        // Tracking happens only outside debug mode; in debug builds reports are dropped.
        if (!WdUpdate.getInstance().isDebug()) {
            WdUpdate.getInstance().getAdapteeManager().getTracker().track(map);
        }
    }

}
