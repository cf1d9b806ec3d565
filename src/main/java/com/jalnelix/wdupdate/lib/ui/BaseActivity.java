/*
 * Receives download status through java.util.Observer and turns each DownloadInfo into one of four
 * hooks: start, progress, success and error. The hooks forward to the download listener held by
 * the WdUpdate singleton and report elapsed time through ReportUtil. The activity also routes
 * context creation, theme lookup, lifecycle calls and activity launches through a PluginPresenter,
 * and passes touch events to a SwipeWindowHelper for swipe-back. Subclasses that override a hook
 * should call super so the listener calls and the timing stay in step.
 */
package com.jalnelix.wdupdate.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.jalnelix.swipeback.ISwipeBack;
import com.jalnelix.swipeback.util.SwipeWindowHelper;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.download.DownloadInfo;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.ReportUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;
import com.qualator.framework.bundle.PluginPresenter;

import java.util.Observable;
import java.util.Observer;

public class BaseActivity extends Activity implements ISwipeBack, Observer{
    /**
     * Built with the instance rather than in onCreate, because attachBaseContext runs before
     * onCreate and already needs it.
     */
    PluginPresenter mPluginPresenter = new PluginPresenter(this);
    /**
     * Holds the last DownloadInfo received, and update stores it before dispatching, so every hook
     * and subclass override reads the current status from here.
     */
    protected DownloadInfo downloadInfo;
    /**
     * Wall-clock milliseconds recorded at the start event; onSuccess and onError subtract it from
     * the current time to get the reported duration.
     */
    private long startTime; //下载开始时间

    @Override
    public void update(Observable o, Object data) {
        // Ignores data of any other type; a status outside the four checked still replaces
        // downloadInfo but calls no hook.
        if (data instanceof DownloadInfo){
            downloadInfo = (DownloadInfo) data;
            if (downloadInfo.statusType == DownloadInfo.STATUS_START){
                onStartUp();
            }else if (downloadInfo.statusType == DownloadInfo.STATUS_SUCCESS){
                onSuccess();
            }else if (downloadInfo.statusType == DownloadInfo.STATUS_ERROR){
                onError();
            }else if (downloadInfo.statusType == DownloadInfo.STATUS_DOWNLOADING){
                onProgress();
            }
        }
    }

    //开始下载
    public void onStartUp() {
        startTime = System.currentTimeMillis();
        if (WdUpdate.getInstance().getDownloadListener() != null){
            WdUpdate.getInstance().getDownloadListener().onStart();
        }
    }

    //下载进度监听
    public void onProgress() {

        // Skips the listener call when progress is 0; otherwise uses float math, e.g. progress
        // 2500 of total 10000 gives 2500*100f/10000 = 25.0, cast to 25.
        if (downloadInfo.progress > 0){
            int percent = (int) (downloadInfo.progress * 100f / downloadInfo.total);
            if (WdUpdate.getInstance().getDownloadListener() != null){
                WdUpdate.getInstance().getDownloadListener().onProgress(percent);
            }
        }
    }

    //下载成功
    public void onSuccess() {
        Logger2.logTime("download and merge complete");
        if (WdUpdate.getInstance().getDownloadListener() != null){
            // Code 200 marks success and comes with the path of the update file.
            WdUpdate.getInstance().getDownloadListener().onComplete(200, UpdateUtil.getUpdateFile(false).getAbsolutePath());
        }
        // The duration is measured from startTime, which only onStartUp sets.
        long time = System.currentTimeMillis() - startTime;
        // The flag true marks success, and the duration goes in as a string of milliseconds.
        ReportUtil.reportDownload(downloadInfo, true, String.valueOf(time));
        Logger2.logTime("base onComplete end");
    }

    //下载失败
    public void onError() {
        if (WdUpdate.getInstance().getDownloadListener() != null){
            // Failure uses code 500 but still passes the same update file path.
            WdUpdate.getInstance().getDownloadListener().onComplete(500, UpdateUtil.getUpdateFile(false).getAbsolutePath());
        }
        long time = System.currentTimeMillis() - startTime;
        ReportUtil.reportDownload(downloadInfo, false, String.valueOf(time));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the framework the presenter's wrapped context instead of newBase itself.
        super.attachBaseContext(mPluginPresenter.createContext(newBase));
    }

    /**
     * swipe back implementation.
     */
    private SwipeWindowHelper mSwipeWindowHelper;

    @Override
    public boolean supportSlideBack() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The swipe helper sees each event first; normal dispatch runs only when it returns false.
        return mSwipeWindowHelper.processTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    /**
     * Goes straight to Activity's dispatch, skipping the swipe helper.
     */
    public void superEventDispatch(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is told before super.onCreate, and the swipe helper is built only after
        // it.
        mPluginPresenter.onCreate();

        super.onCreate(savedInstanceState);

        // dispatchTouchEvent dereferences this helper, so it must exist before touches arrive.
        mSwipeWindowHelper = new SwipeWindowHelper(this, this);
    }

    @Override
    protected void onDestroy() {
        // Tears down in reverse order: the helper first, then the framework, then the presenter.
        mSwipeWindowHelper.destroy();
        super.onDestroy();
        mPluginPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        int theme = mPluginPresenter.getTheme(resid);
        // A result of 0 means the presenter has no replacement, so the requested resid is kept.
        if (theme == 0) {
            theme = resid;
        }
        super.setTheme(theme);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Both overloads let the presenter see the intent before the real launch.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
