/*
 * Downloads a DownloadTarget URL directly when external storage is mounted and readable. It hands
 * the target and observer to DownloadManager's single-file queue.
 */
package update.task;

import com.jalnelix.wdupdate.lib.download.DownloadManager;
import com.jalnelix.wdupdate.lib.util.UpdateFileUtil;

/**
 * desc   : 直接下载
 * 实现见包com.jalnelix.wdupdate.lib.download
 */
public class NetworkStrategy implements UpdateStrategy {

    @Override
    public boolean isAvailable() {
        //SD卡可读写
        return UpdateFileUtil.isExternalStorageMounted() && UpdateFileUtil.isExternalStorageReadable();
    }

    @Override
    public void execute(UpdateTask task) {
        // A task without a usable URL or an observer is dropped without any message.
        if (task == null || !task.hasDownloadTask()) {
            return;
        }
        //直接下载
        DownloadManager.getInstance().enqueueSingle(task.downloadTarget, task.observer);
    }
}
