/*
 * Listens for the broadcast that reports the outcome of a patch merge for one DownloadInfo and
 * turns it into either a finished download or a fallback to the full apk. DownloadManager creates
 * and registers it before a patch-first download starts. The merged file at
 * UpdateUtil.getUpdateFile(false) is checked by MD5 and by signature. On success the info's
 * observers are told and the apk URL is saved; otherwise the failure is reported and a full-apk
 * download is queued.
 */
package com.jalnelix.wdupdate.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.jalnelix.android.lib.supdate.MergeResult;
import com.jalnelix.wdupdate.lib.download.DownloadInfo;
import com.jalnelix.wdupdate.lib.download.DownloadManager;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.Md5Utils;
import com.jalnelix.wdupdate.lib.util.ReportUtil;
import com.jalnelix.wdupdate.lib.util.SignatureVerifier;
import com.jalnelix.wdupdate.lib.util.ThreadUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import java.io.File;

public class MergeMsgReceiver extends BroadcastReceiver {

    /**
     * Shared with DownloadManager's download of the same task, so status changes made here reach
     * the observers added in enqueue.
     */
    private final DownloadInfo downloadInfo;

    public MergeMsgReceiver(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public void register() {
        Logger2.logInfo("MergeMsgReceiver init");
        // The action is scoped to this app's package name, e.g. package com.example.app listens
        // for com.example.app.MERGE_RESULT; not exported, so other apps cannot deliver it.
        IntentFilter filter = new IntentFilter(WdUpdate.getInstance().getContext().getPackageName() + ".MERGE_RESULT");
        ContextCompat.registerReceiver(WdUpdate.getInstance().getContext(), this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override public void onReceive(Context context, Intent intent) {
        Logger2.logInfo("receive merge broadcast");
        MergeResult result = (MergeResult) intent.getSerializableExtra("result_extra");
        // A result of 1 means the merge produced an apk; any other value goes straight to the
        // full-apk fallback.
        if (result.result == 1) {
            File apk = UpdateUtil.getUpdateFile(false);
            // The digest compared is apkMd5, the full package's, not patchMd5, because the merged
            // output should equal the full apk.
            if (Md5Utils.verifyMd5(apk, downloadInfo.apkMd5)
                && SignatureVerifier.verifySignature(WdUpdate.getInstance().getContext(), apk)) {
                Logger2.logInfo("merge success md5 check success SignatureVerify success");
                downloadInfo.setStatusSuccess();
                UpdateUtil.saveUpdateUrl(WdUpdate.getInstance().getContext(), downloadInfo.apkUrl);
            } else {
                reportFailure("merge success md5 check failed");
            }
        } else {
            reportFailure("merge result failed");
        }
        // Runs after both branches, so each registration handles a single broadcast.
        unregister();
    }

    private void reportFailure(String msg) {
        Logger2.logError(msg);
        downloadInfo.msg = msg;
        ReportUtil.reportDownload(downloadInfo, false, "");
        // The full-apk download does blocking network and file work, so it runs on the pool rather
        // than the broadcast thread; isPatch false means no further merge is awaited.
        ThreadUtil.getThreadPool().execute(new Runnable() {
            @Override public void run() {
                DownloadManager.getInstance().download(false, downloadInfo);
            }
        });
    }

    public void unregister() {
        WdUpdate.getInstance().getContext().unregisterReceiver(this);
    }
}
