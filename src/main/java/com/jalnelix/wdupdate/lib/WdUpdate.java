/*
 * Process-wide entry point of the update SDK: it holds the application context, the tracker and
 * image-loader adapters, and the UI and listener settings that other classes read through
 * getInstance(). initialize must run first; update and showUpdateWindow return early until it sets
 * isInited. update sends an UpdateRequest describing the device's ABI through ThorManager, filters
 * the response in chkUpdate, reports the result to the UpdateCallback on the main thread and, when
 * auto popup is on, starts UpdateActivity with the response. Setters return this so configuration
 * can be chained.
 */
package com.jalnelix.wdupdate.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.wdupdate.adaptee.AdapteeHolder;
import com.jalnelix.wdupdate.adapter.AppMonitorTracker;
import com.jalnelix.wdupdate.adapter.ImageHunterLoader;
import com.jalnelix.wdupdate.adapter.WdImageLoader;
import com.jalnelix.wdupdate.adapter.WdutEventTracker;
import com.jalnelix.wdupdate.lib.download.DownloadListener;
import com.jalnelix.wdupdate.lib.download.DownloadStartListener;
import com.jalnelix.wdupdate.lib.ui.UpdateActivity;
import com.jalnelix.wdupdate.lib.ui.UpdateUiListener;
import com.jalnelix.wdupdate.lib.update.UpdateCallback;
import com.jalnelix.wdupdate.lib.update.UpdateRequest;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.NotificationHelper;
import com.jalnelix.wdupdate.lib.util.ReportUtil;
import com.jalnelix.wdupdate.lib.util.ThreadUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;
import update.api.UpdateInfoApi;

public class WdUpdate {
    public static final String SDK_VERSION = "WdUpdate3.1.13";
    private Context mContext;
    /**
     * Default true: a newer version opens UpdateActivity automatically; when false the host shows
     * it through showUpdateWindow.
     */
    private boolean mUpdateAutoPopup = true;
    private AdapteeHolder mAdapteeManager;
    /**
     * Layout resource id; 0 means unset, and then UpdateActivity gets no UPDATE_LAYOUT extra.
     */
    private int mUpdateLayout;
    private UpdateCallback mUpdateListener;
    //下载相关监听
    private DownloadListener mDownloadListener;
    private boolean mobileNetCanClose = true;
    private boolean mWifiAutoDownload = true;
    private boolean mIsDebug;
    private UpdateUiListener mUiListener;
    private boolean isBJApp = false;
    private DownloadStartListener openNotification;
    private boolean isInited = false;
    private WdUpdate() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class, and
     * class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final WdUpdate instance = new WdUpdate();
    }

    public static WdUpdate getInstance() {
        return WdUpdate.SingletonHolder.instance;
    }

    public void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * Keeps the application context rather than the passed one so the singleton does not hold an
     * Activity. isBJ picks the adapter pair: WdutEventTracker with WdImageLoader when false,
     * AppMonitorTracker with ImageHunterLoader when true. Calling it again replaces the context
     * and adapters.
     */
    public void initialize(Context context, boolean isBJ) {
        context = UpdateUtil.requireNonNull(context);
        mContext = context.getApplicationContext();
        isBJApp = isBJ;
        mAdapteeManager = new AdapteeHolder();
        if (!isBJApp) {
            mAdapteeManager.setTracker(new WdutEventTracker());
            mAdapteeManager.setImageLoader(new WdImageLoader());
        } else {
            mAdapteeManager.setTracker(new AppMonitorTracker());
            mAdapteeManager.setImageLoader(new ImageHunterLoader());
        }
        NotificationHelper.createNotificationChannels(context);
        isInited = true;
    }

    /**
     * 进行版本升级 检测更新 触发升级通知
     */
    public void update() {
        if (!isInited) {
            return;
        }
        update(false);
    }

    /**
     * Builds the request with 1/0 ABI flags, e.g. a 64-bit process on a 64-bit device sends
     * is64Device=1 and is64Process=1; manualUpdate is carried in the request as given. The call is
     * asynchronous and the result comes back through the ThorCallback.
     */
    public void update(boolean manualUpdate) {
        if (!isInited) {
            return;
        }
        UpdateRequest request = new UpdateRequest();
        request.manualUpdate = manualUpdate;
        request.is64Device = is64Device() ? 1 : 0;
        request.is64Process = is64Process() ? 1 : 0;
        ThorCallback<UpdateResponse> callback = new ThorCallback<UpdateResponse>() {
            @Override public void onSuccess(ThorStatus status, UpdateResponse data) {
                handleResponse(status, data);
            }

            public void handleResponse(ThorStatus status, UpdateResponse data) {
                if (chkUpdate(data)) {
                    doUpdate(data);
                }
            }

            // A request failure reaches the listener as updateType 0 with a null response, the
            // same code used when there is no update.
            @Override public void onFailure(ThorException e) {
                Logger2.logError(e.getMessage());
                updateCallBack(0, null);
            }
        };
        ThorManager.getInstance().getService(UpdateInfoApi.class).requestUpdateInfo(request,
            callback);
    }

    /**
     * Process.is64Bit exists only from API 23, so older releases always report false here.
     */
    public boolean is64Process() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.os.Process.is64Bit();
        }
        return false;
    }

    /**
     * True when the device lists any 64-bit ABI; before API 21 the list is unavailable and the
     * result is false.
     */
    public boolean is64Device() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                return true;
            }
        }
        return false;

    }

    /**
     * Gate before any UI: true only when the response is non-null, has apkUrl or patchUrl, has a
     * versionName, and that version is newer than the installed one. Each rejection still calls
     * the listener with updateType 0 so the host always gets a result; only the empty-version case
     * is also reported.
     */
    private boolean chkUpdate(UpdateResponse response) {
        if (response == null) {
            Logger2.logError("UpdateInfoService getUpdateInfo response is null");
            updateCallBack(0, null);
            return false;
        }
        //无可更新apk src包
        if (TextUtils.isEmpty(response.apkUrl) && TextUtils.isEmpty(response.patchUrl)) {
            Logger2.logError("无可用升级包链接");
            updateCallBack(0, response);
            return false;
        }
        if (TextUtils.isEmpty(response.versionName)) {
            Logger2.logError("版本信息为空");
            ReportUtil.reportUpdate(response, "version is empty");
            updateCallBack(0, response);
            return false;
        }
        // The installed version is read from mContext, so this depends on initialize having run.
        if (!UpdateUtil.isVersionNewer(response.versionName, UpdateUtil.getVersionName(mContext))) {
            Logger2.logInfo("当前app已经是最新版本");
            updateCallBack(0, response);
            return false;
        }
        return true;
    }

    /**
     * The listener hears the server's updateType before the UI decision, so it fires even when the
     * dialog is suppressed.
     */
    private void doUpdate(final UpdateResponse response) {
        Logger2.logInfo("response:" + response.toString());
        updateCallBack(response.updateType, response);
        showUpdateActivity(response);
    }

    /**
     * The listener is checked twice: first to avoid posting when none is set, then on the main
     * thread because it may have been cleared in between.
     */
    private void updateCallBack(final int updateType, final UpdateResponse response) {
        if (mUpdateListener != null) {
            ThreadUtil.postToMain(new Runnable() {

                @Override
                public void run() {
                    if (mUpdateListener != null) {
                        mUpdateListener.onUpdateResult(updateType, response);
                    }
                }
            });
        }
    }

    //弹出升级界面
    private void showUpdateActivity(UpdateResponse response) {
        // A newer version with updateType 0 opens no window; the listener has already been given
        // 0.
        if (response.updateType == 0) {
            Logger2.logInfo("当前app已经是最新版本");
            return;
        }
        if (mUpdateAutoPopup) {
            showUpdateDialog(response);
        }
    }

    /**
     * 业务方手动展示升级窗口
     */
    public void showUpdateWindow(UpdateResponse response) {
        // Ignores updateType and mUpdateAutoPopup, so the host can show any response it holds.
        if (response == null || !isInited){
            return;
        }
        showUpdateDialog(response);
    }

    private void showUpdateDialog(UpdateResponse response) {
        Intent intent = new Intent(mContext, UpdateActivity.class);
        if (mUpdateLayout != 0) {
            intent.putExtra(UpdateActivity.UPDATE_LAYOUT, mUpdateLayout);
        }
        intent.putExtra(UpdateActivity.UPDATE_INFO, response);
        // Needed because mContext is the application context, which has no task to start an
        // activity into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 开始下载并安装
     * 完成后将会自动进行md5的校验，patch的合成<br/>
     * @param updateResponse 检查更新的返回结果
     */
    public void startUpdate(UpdateResponse updateResponse) {
        UpdateUtil.startUpdate(updateResponse, false);
    }

    /**
     *判断是否已经下载好了apk
     *
     * @param context Context
     * @param updateResponse 检查更新的返回结果
     * @return boolean
     */
    @Deprecated
    public boolean hasDownload(Context context, UpdateResponse updateResponse) {
        // Checks only apkUrl; a downloaded patch does not count.
        return UpdateUtil.isApkDownloaded(updateResponse.apkUrl);
    }

    /**
     * 设置是否自动弹出更新,默认为自动弹出<br/>
     * 如果设置false 则业务方需要自行处理显示弹窗
     * @param autoPopup true 自动弹出
     * @return WdUpdate
     */
    public WdUpdate setUpdateAutoPopup(boolean autoPopup) {
        mUpdateAutoPopup = autoPopup;
        return this;
    }

    /**
     * 自定义更新布局
     * @param layout 布局id
     * @return WdUpdate
     */
    public WdUpdate setUpdateLayout(int layout) {
        mUpdateLayout = layout;
        return this;
    }

    /**
     * 设置更新结果监听器
     * @param updateListener 更新回调
     * @return WdUpdate
     */
    public WdUpdate setUpdateListener(UpdateCallback updateListener) {
        this.mUpdateListener = updateListener;
        return this;
    }

    public Context getContext() {
        return UpdateUtil.requireNonNull(mContext);
    }

    public AdapteeHolder getAdapteeManager() {
        return mAdapteeManager;
    }

    public DownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public WdUpdate setDownloadListener(DownloadListener downloadListener) {
        this.mDownloadListener = downloadListener;
        return this;
    }

    public UpdateUiListener getUiListener() {
        return this.mUiListener;
    }

    public void setUiListener(UpdateUiListener uiListener) {
        this.mUiListener = uiListener;
    }

    /**
     * 是否在wifi下自动下载
     */
    public boolean isWifiAutoDownload() {
        return mWifiAutoDownload;
    }

    public WdUpdate setWifiAutoDownload(boolean wifiAutoDownload) {
        mWifiAutoDownload = wifiAutoDownload;
        return this;
    }

    public boolean isDebug() {
        return mIsDebug;
    }

    public WdUpdate setDebug(boolean isDebug) {
        mIsDebug = isDebug;
        return this;
    }

    public boolean isMobileNetCanClose() {
        return mobileNetCanClose;
    }

    public WdUpdate setMobileNetCanClose(boolean mobileNetCanClose) {
        this.mobileNetCanClose = mobileNetCanClose;
        return this;
    }

    public boolean isBJApp() {
        return isBJApp;
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     *静默升级时可设置是否弹出通知
     */
    public DownloadStartListener getOpenNotification() {
        return openNotification;
    }

    public void setOpenNotification(DownloadStartListener openNotification) {
        this.openNotification = openNotification;
    }

}
