/*
 * Singleton that runs update downloads and plain single-file downloads. enqueue skips URLs already
 * in calls, builds a DownloadInfo, registers a MergeMsgReceiver for patch-first tasks and runs
 * download on the shared thread pool. download fetches the patch or full apk with OkHttp, streams
 * it to disk while reporting progress and verifies its MD5; a patch then goes to a merge whose
 * result arrives through MergeMsgReceiver, while a full apk is signature-checked and marked
 * successful. Patch-side failures fall back to the full apk and full-apk failures set the error
 * status.
 */
package com.jalnelix.wdupdate.lib.download;

import android.text.TextUtils;

import com.jalnelix.android.lib.protocol.download.WDDownload;
import com.jalnelix.android.lib.protocol.download.WDSingleDownloadCallback;
import com.jalnelix.wdupdate.lib.MergeMsgReceiver;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.Logger2;
import com.jalnelix.wdupdate.lib.util.Md5Utils;
import com.jalnelix.wdupdate.lib.util.ReportUtil;
import com.jalnelix.wdupdate.lib.util.SignatureVerifier;
import com.jalnelix.wdupdate.lib.util.ThreadUtil;
import com.jalnelix.wdupdate.lib.util.UpdateFileUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;
import update.download.DownloadTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载管理单例
 */
public class DownloadManager {

    /**
     * Connect, read and write each time out after 20 seconds; a stalled read throws and download
     * turns it into a failure.
     */
    protected OkHttpClient okHttpClient = new OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build();
    /**
     * In-flight calls keyed by URL; enqueue treats a key found here as a download already running.
     * A concurrent map because downloads run on pool threads.
     */
    protected Map<String, Call> calls = new ConcurrentHashMap<>();
    /**
     * Receiver of the latest non-silent enqueue; patch failures unregister this field's receiver.
     */
    private MergeMsgReceiver mergeReceiver;

    private static class SingletonHolder {
        private static final DownloadManager instance = new DownloadManager();
    }

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns with no observer call when both URLs are empty or a present URL is already in calls.
     * For a patch-first task the receiver is registered before the download starts so it is ready
     * for the merge broadcast.
     */
    public void enqueue(UpdateResponse updateResponse, Observer observer, boolean isSilent) {
        if (!isDownloadable(updateResponse)) {
            return;
        }
        final DownloadInfo info = DownloadInfo.of(updateResponse, isSilent);
        info.addObserver(observer);
        info.setStatusStart();
        if (!isSilent) {
            mergeReceiver = new MergeMsgReceiver(info);
            mergeReceiver.register();
        }
        ThreadUtil.getThreadPool().execute(new Runnable() {
            @Override public void run() {
                download(!isSilent, info);
            }
        });
    }

    /**
     * Blocking, so callers run it on the pool. isPatch picks the URL and MD5 pair, and the body is
     * written to update.df or update.apk in the apk directory.
     */
    public void download(final boolean isPatch, final DownloadInfo info) {
        if (info == null) {
            return;
        }
        final String url = isPatch ? info.patchUrl : info.apkUrl;
        final String md5 = isPatch ? info.patchMd5 : info.apkMd5;
        // A missing URL or MD5 fails with an empty url: for a patch nothing is reported and the
        // task falls back to the full apk; for a full apk it is reported and marked as an error.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            handleFailure(info, isPatch, "", String.format("下载链接出错,isPatch:%s,info:%s", String.valueOf(isPatch), info.toString()));
            return;
        }
        // Set before the fetch so getUpdateStat reflects the last attempted source even when it
        // fails.
        info.finalUrl = url;
        Logger2.logInfo(String.format("start downloadApk url is %s", url));
        long downloadedSize = 0;
        // The output stream below opens in append mode, so earlier files are cleared first.
        UpdateFileUtil.deleteUpdateFiles();
        info.filePath = UpdateUtil.getUpdateFile(false).getAbsolutePath();
        String fileName = isPatch ? "update.df" : "update.apk";
        File apkFile = new File(UpdateUtil.getApkDirPath(), fileName);
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        Logger2.logTime("start req");
        ResponseBody body = fetchBody(url);
        Logger2.logTime("req file save");
        try {
            if (body == null) {
                handleFailure(info, isPatch, url, String.format("请求数据失败,isPatch:%s,info:%s", String.valueOf(isPatch), info.toString()));
                return;
            }
            // contentLength is -1 when the server sends no length; progress still counts bytes
            // read.
            info.total = body.contentLength();
            byte[] buffer = new byte[2048];
            inputStream = body.byteStream();
            fileOutputStream = new FileOutputStream(apkFile, true);
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, read);
                downloadedSize += read;
                // Observers are notified on this pool thread, not on the main thread.
                info.setStatusDownloading(downloadedSize);
            }
            fileOutputStream.flush();
            Logger2.logTime("start check md5");
            Logger2.logInfo("下载完成开始检查md5与签名");
            if (!Md5Utils.verifyMd5(apkFile, md5)) {
                handleFailure(info, isPatch, url, String.format("升级包MD5校验失败,isPatch:%s,info:%s", String.valueOf(isPatch), info.toString()));
            } else {
                calls.remove(url);
                if (isPatch) {
                    // The patch is applied only if the installed apk matches patchSourceMd5. A
                    // true from mergeApk sets no status here; success or fallback is decided when
                    // MergeMsgReceiver gets the broadcast.
                    if (Md5Utils.verifyMd5(UpdateFileUtil.getSourceApkPath(), info.patchSourceMd5)
                        && UpdateFileUtil.mergeApk(apkFile, info)) {
                        Logger2.logInfo("merge success start wait merge broadcast");
                    } else {
                        // fall back to the full apk
                        Logger2.logInfo("merge check failed");
                        // The full-apk path does not use the merge broadcast, so the receiver is
                        // dropped before the retry, which runs on this same thread.
                        mergeReceiver.unregister();
                        download(false, info);
                    }
                } else {
                    // The URL is saved only after both the MD5 and the signature check pass.
                    if (SignatureVerifier.verifySignature(WdUpdate.getInstance().getContext(), apkFile)) {
                        Logger2.logTime("observableEmitter onComplete");
                        calls.remove(url);
                        info.setStatusSuccess();
                        UpdateUtil.saveUpdateUrl(WdUpdate.getInstance().getContext(), url);
                    } else {
                        handleFailure(info, false, url, String.format("升级包签名校验失败,isPatch:%s,info:%s", String.valueOf(isPatch), info.toString()));
                    }
                }
            }
            Logger2.logTime("check end");
        } catch (Exception e) {
            e.printStackTrace();
            handleFailure(info, isPatch, url, String.format("errMsg:%s,isPatch:%s,info:%s", e.getMessage(), String.valueOf(isPatch), info.toString()));
        } finally {
            // Runs on every path, including the early return for a missing body.
            UpdateFileUtil.closeStreams(inputStream, fileOutputStream);
        }
    }

    //仅下载执行 不做校验
    public void enqueueSingle(DownloadTarget downloadTarget, Observer observer) {
        if (!isValidLink(downloadTarget)) {
            return;
        }
        DownloadInfo downloadInfo = DownloadInfo.of(downloadTarget, false);
        downloadInfo.addObserver(observer);
        downloadInfo.setStatusStart();
        final String fileName = UpdateFileUtil.getFileNameFromUrl(downloadTarget.getFileUrl());
        final String filePath = UpdateFileUtil.getExternalFilesDirectory().getAbsolutePath() + File.separator + fileName;
        WDDownload.getInstance()
            .singleDownloadAsync(downloadTarget.getFileUrl(), new File(filePath), new WDSingleDownloadCallback() {
                @Override public void onSuccess(File file, long downloadTime) {
                    downloadInfo.setStatusSuccess();
                    if (fileName.endsWith(".apk")) {
                        UpdateUtil.installApkFile(file);
                    }
                }

                @Override public void onFail(Throwable e) {
                    downloadInfo.setStatusError(e.getMessage());
                }

                @Override public void onDownloadProgress(long current, long total, float downloadSpeed, long downloadTime) {
                    downloadInfo.setStatusDownloading(total, current);
                }
            });
    }

    /**
     * The call is stored in calls before it executes, so isDownloadable sees it as in flight. Only
     * HTTP 200 yields a body; other codes close the response and return null, as do exceptions.
     */
    private ResponseBody fetchBody(String url) {
        ResponseBody body = null;
        try {
            Request request = new Request.Builder().url(url).build();
            Call call = okHttpClient.newCall(request);
            calls.put(url, call);
            Response response = call.execute();
            if (response.code() == 200) {
                body = response.body();
            } else {
                response.close();
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return body;
    }

    /**
     * Only the URLs present are checked, e.g. empty patchUrl with apkUrl already in calls gives
     * false.
     */
    private boolean isDownloadable(UpdateResponse info) {
        if (TextUtils.isEmpty(info.patchUrl) && TextUtils.isEmpty(info.apkUrl)) {
            return false;
        } else if (TextUtils.isEmpty(info.patchUrl)) {
            return !calls.containsKey(info.apkUrl);
        } else if (TextUtils.isEmpty(info.apkUrl)) {
            return !calls.containsKey(info.patchUrl);
        } else {
            return !calls.containsKey(info.patchUrl) && !calls.containsKey(info.apkUrl);
        }
    }

    private boolean isValidLink(DownloadTarget downloadTarget) {
        return !TextUtils.isEmpty(downloadTarget.getFileUrl());
    }

    /**
     * Reporting is skipped only for a patch attempt without a URL. Removing the URL from calls
     * lets it be requested again. A patch failure never sets an error status; it retries as the
     * full apk, whose own failure sets STATUS_ERROR.
     */
    private void handleFailure(DownloadInfo downloadInfo, boolean isPatch, String url, String msg) {
        Logger2.logError(msg);
        downloadInfo.msg = msg;
        if (!isPatch || !TextUtils.isEmpty(url)) {
            ReportUtil.reportDownload(downloadInfo, false, "");
        }
        if (!TextUtils.isEmpty(url)) {
            calls.remove(url);
        }
        if (isPatch) {
            mergeReceiver.unregister();
            download(false, downloadInfo);
        } else {
            downloadInfo.setStatusError(msg);
        }
    }
}
