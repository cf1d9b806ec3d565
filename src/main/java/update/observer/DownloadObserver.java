/*
 * Turns java.util.Observable download events into lifecycle hooks. update stores the incoming
 * DownloadInfo and dispatches on its statusType to onStart, onProgress, onComplete or onFail. Each
 * hook forwards to the listener registered on WdUpdate, if there is one. The end hooks also report
 * the outcome and elapsed time through ReportUtil. Subclasses override the hooks and call super to
 * keep this behaviour.
 */
package update.observer;

import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.download.DownloadInfo;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.ReportUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * desc   : 下载观察者控制类
 * 下载（开始---进度----结束（成功或者失败））
 */
public class DownloadObserver implements Observer {
    /**
     * Holds the latest event and is set before dispatch, so every hook, including a subclass's,
     * reads the current event.
     */
    protected DownloadInfo downloadInfo;//下载信息
    /**
     * Set only by onStart and read by the end hooks to compute the download cost.
     */
    private long startTime;//开始时间

    @Override
    public void update(Observable o, Object arg) {
        // Arguments of any other type are ignored and leave downloadInfo unchanged. A status
        // matching none of the four constants is also ignored.
        if (arg instanceof DownloadInfo) {
            downloadInfo = (DownloadInfo) arg;
            // 0:开始 1:进度 2:成功 3:失败
            if (downloadInfo.statusType == DownloadInfo.STATUS_START) {
                onStart();
            } else if (downloadInfo.statusType == DownloadInfo.STATUS_SUCCESS) {
                onComplete();
            } else if (downloadInfo.statusType == DownloadInfo.STATUS_ERROR) {
                onFail();
            } else if (downloadInfo.statusType == DownloadInfo.STATUS_DOWNLOADING) {
                onProgress();
            }
        }
    }

    //下载开始
    public void onStart() {
        startTime = System.currentTimeMillis();
        if (WdUpdate.getInstance().getDownloadListener() != null) {
            WdUpdate.getInstance().getDownloadListener().onStart();
        }
    }

    //下载进度
    public void onProgress() {
        if (downloadInfo.progress > 0) {
            // The percent truncates toward zero: 333 of 1000 bytes gives 33.3, sent as 33. Events
            // with zero progress send nothing.
            int progress = (int) ((downloadInfo.progress * 100.f) / downloadInfo.total);//下载进度
            if (WdUpdate.getInstance().getDownloadListener() != null) {
                WdUpdate.getInstance().getDownloadListener().onProgress(progress);
            }
        }
    }

    //下载成功
    public void onComplete() {
        Logger2.logTime("download and merge complete");
        if (WdUpdate.getInstance().getDownloadListener() != null) {
            WdUpdate.getInstance().getDownloadListener().onComplete(200, UpdateUtil.getUpdateFile(false).getAbsolutePath());
        }
        //成功上报
        long downloadCost = System.currentTimeMillis() - startTime;
        ReportUtil.reportDownload(downloadInfo, true, String.valueOf(downloadCost));
        Logger2.logTime("base onComplete end");
    }

    //失败
    public void onFail() {
        if (WdUpdate.getInstance().getDownloadListener() != null) {
            // A failure goes through the same onComplete callback with code 500 instead of 200,
            // still passing the update file path.
            WdUpdate.getInstance().getDownloadListener().onComplete(500, UpdateUtil.getUpdateFile(false).getAbsolutePath());
        }
        //失败上报
        long downloadCost = System.currentTimeMillis() - startTime;
        ReportUtil.reportDownload(downloadInfo, false, String.valueOf(downloadCost));
    }
}
