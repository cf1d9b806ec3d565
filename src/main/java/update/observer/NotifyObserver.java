/*
 * Adds a system notification to the base download hooks. The notification shows percent progress
 * and is removed on success or failure, and success also starts installing the downloaded file.
 * update refreshes the context from WdUpdate before dispatching. onStart creates the manager and
 * builder that the later hooks use, so progress or completion events need a prior start. A failure
 * also shows a toast with the library's error string.
 */
package update.observer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.jalnelix.wdupdate.lib.R;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.ThreadUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import java.util.Observable;

/**
 * desc   : 通知栏进度控制
 */
public class NotifyObserver extends DownloadObserver {

    private Context context;
    private NotificationManager notificationManager;//通知管理
    private NotificationCompat.Builder notificationBuilder;
    /**
     * -1 means nothing has been posted yet; onStart checks it to decide whether an earlier
     * notification must be cancelled.
     */
    private int notificationId = -1;

    @Override
    public void update(Observable o, Object arg) {
        context = WdUpdate.getInstance().getContext();
        super.update(o, arg);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger2.logTime("NotifyObserver download start");
        // A repeated start cancels the previous notification before posting a new one under a
        // fresh id.
        if (notificationId != -1) {
            notificationManager.cancel(notificationId);
        }
        // The id is the current time's low 32 bits, made non-negative by Math.abs.
        notificationId = Math.abs((int) System.currentTimeMillis());
        //基础设置
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context, "com.jalnelix.wdupdate.lib.download.observer.NotifyObserver");
        notificationBuilder.setContentTitle(downloadInfo.notifyTitle);
        notificationBuilder.setContentText("0%");//内容
        notificationBuilder.setAutoCancel(true);//自动取消
        // Tapping opens an empty Intent. FLAG_IMMUTABLE is required for PendingIntents on recent
        // Android versions.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));//pending
        notificationBuilder.setSmallIcon(context.getApplicationInfo().icon);//logo等可以自己设置
        notificationBuilder.setProgress(100, 0, false);// maxProgress(进度最大值)、currentProgress(当前进度)、indeterminate(进度是否确定)
        //通知发布
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onProgress() {
        super.onProgress();
        // Recomputed here because the base class only forwards the value; for example, 512 of 2048
        // bytes shows 25%.
        int progress = (int) ((downloadInfo.progress * 100.f) / downloadInfo.total);//下载进度
        //通知进度
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentText(String.valueOf(progress) + "%");
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onComplete() {
        super.onComplete();
        Logger2.logTime("NotifyObserver download success");
        notificationBuilder.setContentText("下载完成");
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
        notificationManager.cancel(notificationId);
        //安装
        if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.filePath)) {//自动安装
            // Installation is posted to the main thread through ThreadUtil, and only when the
            // event carries a non-empty file path.
            ThreadUtil.postToMain(new Runnable() {
                @Override
                public void run() {
                    UpdateUtil.installApp(downloadInfo.filePath);
                }
            });
        }
    }

    @Override
    public void onFail() {
        super.onFail();
        // The null check covers a failure that arrives before any start event has created the
        // manager.
        if (notificationId != -1 && notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        String updateError = context.getResources().getString(R.string.LibUpdateError);
        UpdateUtil.showToast(updateError);
    }
}
