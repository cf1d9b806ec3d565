/*
 * Wraps the WdUpdate singleton in static calls that start update checks and turn their results
 * into stored state, reminder flags and a throttled update window. checkNewVersion first drops the
 * cached response if the installed version already matches it. It then registers a callback that
 * passes each result to onReceiveUpdateInfo, which saves the response as JSON, sets the reminder
 * flags and decides whether to open the window. setUpdatePlugInListener instead registers a
 * callback that maps each result to one of three status constants. Both methods install their
 * callback through setUpdateListener on the same shared instance.
 */
package com.jalnelix.android.wdb.wdbupdate;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.utils.AppUtils;
import com.fenvolin.qualator.buyer.push.PushTipDialogActivity;
import com.fenvolin.qualator.buyer.util.Builder;
import com.fenvolin.qualator.buyer.util.FileUtil;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.download.DownloadStartListener;
import com.jalnelix.wdupdate.lib.update.UpdateCallback;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import org.json.JSONObject;

/**
 * A update facade for external program
 */
public class WdUpdateFacade {
    private static final Logger logger = LogUtil.getLogger();
    /**
     * One day in milliseconds, 86,400,000; onReceiveUpdateInfo requires seven of these between the
     * second and third popup of a version.
     */
    private static final long dayMs = 24 * 3600 * 1000;

    /**
     * Status codes passed to IUpdatePlugInListener.onUpdateReturn by the callback set in
     * setUpdatePlugInListener.
     */
    public static final int UPDATE_INFO_GET_FAIL = 0;
    public static final int UPDATE_NO_NEW = 1;
    public static final int UPDATE_HAS_NEW = 2;

    private static IUpdatePlugInListener updatePlugInListener;

    private static WdUpdate wdUpdate = WdUpdate.getInstance();

    static {
        // Runs once when the class loads: debug output follows the build type, and automatic popup
        // is switched off so that this class opens the window itself through showUpdateInfo.
        WdUpdate.getInstance().setDebug(!Builder.isRelease());
        WdUpdate.getInstance().setUpdateAutoPopup(false);
    }

    /**
     * Hands the Application to the library and sets the layout for the update screen; when a
     * download starts, a tip dialog asks the user to turn on notifications to see progress.
     */
    public static void initialize(Application application) {
        wdUpdate.initialize(application);
        wdUpdate.setUpdateLayout(R.layout.lib_update_activity_layout);
        wdUpdate.setOpenNotification(new DownloadStartListener() {
            @Override
            public void onStart() {
                PushTipDialogActivity.showNow("前往“设置-通知”，打开通知开关看到升级进度～", application, "3");
            }
        });
    }

    public static void update() {
        wdUpdate.update();
    }

    public static void updateManual() {
        wdUpdate.update(true);
    }

    /**
     * check new version
     *
     * @param context
     */
    public static void checkNewVersion(final Context context) {
        // The cache is loaded before the new check runs, so the comparison below sees the response
        // stored by an earlier check.
        final String version = AppUtils.getAppVersion(context);
        UpdateResponse updateResponseCache = WdUpdateFacade.loadUpdateInfo(context);
        // The general white-point flag is cleared on every check, and onReceiveUpdateInfo sets it
        // again when the new result is type 1 or 2.
        WdUpdateFacade.showWhitePoint(context, false);
        //the cached update is the installed version: clear the cached update info
        if (updateResponseCache != null && version.equals(updateResponseCache.versionName)) {
            // The per-version reminder is switched off first, because clearUpdateInfo removes the
            // plain update_mention key but not update_mention_<version>.
            WdUpdateFacade.updateReminder(context, updateResponseCache.versionName, false);
            WdUpdateFacade.clearUpdateInfo(context, updateResponseCache.versionName);
            logger.d("has update to newest version");
        }

        // 检测更新，有更新则如何如何
        wdUpdate.setUpdateListener(new UpdateCallback() {
            @Override
            public void onUpdateResult(int updateType, UpdateResponse updateResponse) {
                WdUpdateFacade.onReceiveUpdateInfo(context, wdUpdate, updateType, updateResponse);
            }
        });
        wdUpdate.update();
    }

    /**
     * download apk file
     *
     * @param apkUrl
     */
    public static void downloadFile(final String apkUrl) {
        UpdateUtil.startUpdateFromUrl(apkUrl);
    }

    public static void setUpdateAutoPopup(boolean updateAutoPopup) {
        wdUpdate.setUpdateAutoPopup(updateAutoPopup);
    }

    public static void setDebug(boolean debug) {
        wdUpdate.setDebug(debug);
    }

    public static void setUpdatePlugInListener(IUpdatePlugInListener updateActivityPlugIn) {
        if (updateActivityPlugIn == null) {
            updatePlugInListener = null;
            wdUpdate.setUpdateListener(null);
            return;
        }

        updatePlugInListener = updateActivityPlugIn;
        // The checks run in this order. A null response reports UPDATE_NO_NEW before the type is
        // read, so even type 500 with no response counts as no update. Type 500 gives
        // UPDATE_INFO_GET_FAIL, and types 1 and 2 give UPDATE_HAS_NEW. Every other type, including
        // 0, gives UPDATE_NO_NEW.
        wdUpdate.setUpdateListener(new UpdateCallback() {
            @Override
            public void onUpdateResult(int updateType, UpdateResponse updateResponse) {
                if (updateResponse == null) {
                    //已经是最新版本
                    updatePlugInListener.onUpdateReturn(UPDATE_NO_NEW);
                    return;
                }

                if (updateType == 500) {
                    updatePlugInListener.onUpdateReturn(UPDATE_INFO_GET_FAIL);
                    return;
                }
                if (updateType == 2
                        || updateType == 1) {
                    updatePlugInListener.onUpdateReturn(UPDATE_HAS_NEW);
                    return;
                }
                if (updateType == 0 ||
                        TextUtils.isEmpty(updateResponse.apkUrl)
                        || updateResponse.apkSize == 0) {
                    updatePlugInListener.onUpdateReturn(UPDATE_NO_NEW);
                    return;
                }
                updatePlugInListener.onUpdateReturn(UPDATE_NO_NEW);
                return;
            }
        });
    }

    /**
     * Types 500 and 0 of the callback argument stop here with nothing saved. For any other type,
     * the response is cached, and then updateResponse.updateType, not the argument, drives the
     * reminder and popup rules.
     */
    private static void onReceiveUpdateInfo(Context context, WdUpdate wdUpdate, int updateType,
                                            UpdateResponse updateResponse) {

        if (updateType == 500) {
            return;
        }
        if (updateType == 0) {
            return;
        }
        WdUpdateFacade.saveUpdateInfo(context,
                updateResponse);
        // Popup count and last popup time are stored per version name, so each new version starts
        // again at count 0.
        int showVersionCount = FileUtil.loadInt(context,
                "version_count_" + updateResponse.versionName, 0);
        long showVersionTime = FileUtil.loadLong(context,
                "version_time_" + updateResponse.versionName, System.currentTimeMillis() + "");
        if (updateResponse.updateType == 1
                || updateResponse.updateType == 2) {
            WdUpdateFacade.showWhitePoint(context, true);
            WdUpdateFacade.updateReminder(context, updateResponse.versionName, true);
        }

        // Type 2 always passes. For other types, count 0 or 1 passes. With count 2 and the last
        // popup 3 days ago, the method returns because 7 days exceed 3. With count 2 after 8 days,
        // the popup shows and the count becomes 3. A count of 3 or more always returns.
        if (updateResponse.updateType != 2
                && (showVersionCount > 2 || (showVersionCount == 2 && (dayMs * 7) > (System.currentTimeMillis() - showVersionTime))) //弹窗最多两次,第三次需距上次弹出满7天
                ) {
            return;
        }
        // 仅在前台时弹框
        if (ForegroundChecker.isForeground(context)) {
            // Count and time are raised only when the window is actually shown in the foreground,
            // so results that arrive in the background do not use up the allowance.
            FileUtil.saveInt(context, "version_count_" + updateResponse.versionName, ++showVersionCount);
            FileUtil.saveLong(context, "version_time_" + updateResponse.versionName, (System.currentTimeMillis()));
            WdUpdateFacade.showUpdateInfo(context, updateResponse);
        }


    }


    private static final String UPDATE_INFO = "update_info";

    /**
     * Returns null when nothing is stored, the size, type or version name is missing or the JSON
     * does not parse; a url, description or title saved as null reads as null. The fields are
     * assigned only after every read has succeeded.
     */
    public static UpdateResponse loadUpdateInfo(Context context) {
        String updateInfoStr = FileUtil.loadString(context, UPDATE_INFO);
        if (TextUtils.isEmpty(updateInfoStr)) {
            return null;
        }
        UpdateResponse updateResponse = null;
        try {
            JSONObject updateJson = new JSONObject(updateInfoStr);
            long sizeof = updateJson.getLong("sizeof");
            String url = updateJson.optString("url", null);
            String description = updateJson.optString("description", null);
            int updateType = updateJson.getInt("updateType");
            String versionName = updateJson.getString("version_name");
            String title = updateJson.optString("title", null);
            updateResponse = new UpdateResponse();
            updateResponse.apkSize = sizeof;
            updateResponse.apkUrl = url;
            updateResponse.description = description;
            updateResponse.updateType = updateType;
            updateResponse.versionName = versionName;
            updateResponse.title = title;

        } catch (Exception e) {
            logger.e("parse update info error", e);
        }
        return updateResponse;
    }

    private static void showUpdateInfo(Context context, UpdateResponse updateResponse) {
        wdUpdate.showUpdateWindow(updateResponse);
    }


    /**
     * Key names must match those read in loadUpdateInfo. With org.json, putting a null value
     * removes the key, so a null url, description or title is left out. If building the JSON
     * fails, an empty string is stored, which loadUpdateInfo treats as nothing stored.
     */
    private static void saveUpdateInfo(Context context, UpdateResponse updateResponse) {
        JSONObject updateResponseJson;
        String updateResponseStr = "";
        try {
            updateResponseJson = new JSONObject();
            updateResponseJson.put("description", updateResponse.description);
            updateResponseJson.put("url", updateResponse.apkUrl);
            updateResponseJson.put("version_name", updateResponse.versionName);
            updateResponseJson.put("sizeof", updateResponse.apkSize);
            updateResponseJson.put("updateType", updateResponse.updateType);
            updateResponseJson.put("title", updateResponse.title);
            updateResponseStr = updateResponseJson.toString();
        } catch (Exception e) {
        }
        FileUtil.saveString(context, UPDATE_INFO, updateResponseStr);
    }

    /**
     * Removes the cached response, the white-point flag and the popup count and time of the given
     * version.
     */
    private static void clearUpdateInfo(Context context, String versionName) {
        FileUtil.clearValue(context, UPDATE_INFO);
        FileUtil.clearValue(context, "update_mention");
        FileUtil.clearValue(context, "update_metion");
        FileUtil.clearValue(context, "version_count_" + versionName);
        FileUtil.clearValue(context, "version_time_" + versionName);
    }

    /**
     * Single, version-independent flag, which checkNewVersion resets to false before each check.
     */
    private static void showWhitePoint(Context context, boolean ifShow) {
        FileUtil.saveBoolean(context, "update_mention", ifShow);
    }

    /**
     * Prefix of the per-version reminder key, followed by the version name, as in
     * update_mention_2.0.
     */
    public static final String UPDATE_MENTION = "update_mention_";

    /**
     * True only when a cached response with a version name exists and onReceiveUpdateInfo set its
     * reminder; false when nothing is cached.
     */
    public static boolean checkUpdateReminder(Context context) {
        UpdateResponse updateInfo = WdUpdateFacade.loadUpdateInfo(context);
        if (updateInfo != null && !TextUtils.isEmpty(updateInfo.versionName)) {
            return FileUtil.loadBoolean(context, UPDATE_MENTION + updateInfo.versionName, false);
        }
        return false;
    }

    /**
     * Version name of the cached response, or an empty string when nothing is cached or the name
     * is empty.
     */
    public static String getUpdateVersion(Context context) {
        UpdateResponse updateInfo = WdUpdateFacade.loadUpdateInfo(context);
        if (updateInfo != null && !TextUtils.isEmpty(updateInfo.versionName)) {
            return updateInfo.versionName;
        }
        return "";
    }

    private static void updateReminder(Context context, String key, boolean ifShow) {
        FileUtil.saveBoolean(context, UPDATE_MENTION + key, ifShow);
    }


}
