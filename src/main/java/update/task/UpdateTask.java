/*
 * Bundles what one download needs, copied from an UpdateTaskBuilder, and runs it through its
 * strategy once that strategy reports itself available.
 */
package update.task;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.jalnelix.wdupdate.lib.update.UpdateResponse;

import update.download.DownloadTarget;

import java.util.Observer;

/**
 * desc   :更新任务
 */
public class UpdateTask {
    /**
     * Must be set before start is called, because start uses it without a null check.
     */
    public UpdateStrategy strategy;//下载策略
    public UpdateResponse updateResponse;//更新信息
    /**
     * Only StorageStrategy passes this on; NetworkStrategy ignores it.
     */
    public boolean silent;
    public Observer observer;//下载进度观察者
    public DownloadTarget downloadTarget;//下载目标

    public UpdateTask(UpdateTaskBuilder builder) {
        this.strategy = builder.getStrategy();
        this.updateResponse = builder.getUpdateResponse();
        this.silent = builder.isSilent();
        this.observer = builder.getObserver();
        this.downloadTarget = builder.getDownloadTarget();
    }

    public void start() {
        if (strategy.isAvailable()) {
            strategy.execute(this);
        }
    }

    /**
     * A task is runnable when it has a non-empty APK URL or a network URL in its target, and also
     * an observer. For example, a target holding a local file path with no response returns false.
     */
    public boolean hasDownloadTask() {
        //原来的接口返回数据（UpdateResponse）
        boolean hasUpdateUrl = updateResponse != null && !TextUtils.isEmpty(updateResponse.apkUrl);
        //返回的下载链接（DownloadTarget）
        boolean hasDownloadUrl = downloadTarget != null && URLUtil.isNetworkUrl(downloadTarget.getFileUrl());
        return (hasUpdateUrl || hasDownloadUrl) && observer != null;
    }
}
