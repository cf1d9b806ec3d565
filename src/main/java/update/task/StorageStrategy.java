/*
 * Prepares storage and then queues the APK described by an UpdateResponse with DownloadManager,
 * passing the task's silent flag through.
 */
package update.task;

import com.jalnelix.wdupdate.lib.download.DownloadManager;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.UpdateFileUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import java.io.File;

public class StorageStrategy implements UpdateStrategy {

    public StorageStrategy() {
    }

    @Override
    public boolean isAvailable() {
        //确保下载目录存在
        File apkFile = new File(UpdateUtil.getApkDirPath());
        if (!apkFile.exists()) {
            apkFile.mkdirs();
        }
        //判断磁盘是否充足
        if (!UpdateFileUtil.hasEnoughSpace()) {
            String noEnoughSpace = "磁盘空间不足，请删除部分文件后重试";
            Logger2.logError(noEnoughSpace);
            UpdateUtil.showToast(noEnoughSpace);
            return false;
        }
        // Reached only when space suffices, so a refused check leaves the directory created but
        // without granted permissions.
        UpdateFileUtil.grantFilePermission(apkFile);
        return true;
    }

    @Override
    public void execute(UpdateTask task) {
        // A task without a URL or an observer is ignored.
        if (task == null || !task.hasDownloadTask()) {
            return;
        }
        //按更新信息下载
        DownloadManager.getInstance().enqueue(task.updateResponse, task.observer, task.silent);
    }
}
