/*
 * Drives the update flow. It installs an already downloaded APK when one matches, otherwise it
 * starts a download task, and it launches the system installer on the result. Downloads live in
 * the apk folder of internal storage. The URL stored by saveUpdateUrl in the app's
 * SharedPreferences lets isApkDownloaded tell whether update.apk belongs to the current response.
 * checkAndUpdate is the main entry; it prompts about notifications before a visible download and
 * then calls startUpdate.
 */
package com.jalnelix.wdupdate.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jalnelix.wdupdate.lib.R;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.File;

import update.observer.NotifyObserver;
import update.observer.PassThroughObserver;
import update.download.DownloadTarget;
import update.task.NetworkStrategy;
import update.task.StorageStrategy;
import update.task.UpdateTaskBuilder;

public class UpdateUtil {
    public static String getFilesDirPath() {
        return WdUpdate.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    public static void saveUpdateUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The preferences file is named after the package and has to match the one that
        // isApkDownloaded reads.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // commit writes synchronously, so the URL is stored before this method returns.
        preferences.edit().putString("updateFileUrl", url).commit();
    }

    public static boolean isApkDownloaded(String url) {
        File file = getApkFile();
        boolean isDownloaded = false;
        // update.apk must exist and the stored URL must equal the requested one, so a file from
        // another download is not reused; an empty url never matches.
        if (file != null && file.exists()) {
            SharedPreferences preferences = WdUpdate.getInstance().getContext().getSharedPreferences(WdUpdate.getInstance().getContext().getPackageName(), Context.MODE_PRIVATE);
            String preUrl = preferences.getString("updateFileUrl", "");
            isDownloaded = (!TextUtils.isEmpty(url) && preUrl.equals(url));
        }
        return isDownloaded;
    }

    public static File getApkFile() {
        return new File(getApkDirPath(), "update.apk");
    }

    public static File getUpdateFile(boolean isDiff) {
        // isDiff selects the patch file update.df; otherwise this is the same update.apk that
        // getApkFile returns.
        return new File(getApkDirPath(), isDiff ? "update.df" : "update.apk");
    }

    public static void checkAndUpdate(UpdateResponse response, boolean isSilence) {
        // A matching download is installed at once, without starting a new task.
        if (isApkDownloaded(response.apkUrl)) {
            final File file = getApkFile();
            installApp(file.getAbsolutePath());
            return;
        }

        // Only visible downloads ask the host to prompt, and only when notifications are off or
        // the download channel is blocked; a null handler skips the prompt.
        if (!isSilence && !NotificationHelper.isNotificationEnabled(WdUpdate.getInstance().getContext())) {
            if (WdUpdate.getInstance().getOpenNotification() != null) {
                WdUpdate.getInstance().getOpenNotification().onStart();
            }
        }

        startUpdate(response, isSilence);
    }

    public static void startUpdate(UpdateResponse response, boolean isSilence) {
        UpdateTaskBuilder.forUpdate(response)
                .setSilent(isSilence)
                .setObserver(isSilence ? new PassThroughObserver() : new NotifyObserver())
                .setStrategy(new StorageStrategy())
                .build()
                .start();
    }

    /**
     * Downloads from a bare URL always show notifications and use the network strategy, unlike the
     * storage strategy used for update responses.
     */
    public static void startUpdateFromUrl(String url) {
        UpdateTaskBuilder.forDownload(new DownloadTarget(url))
                .setSilent(false)
                .setObserver(new NotifyObserver())
                .setStrategy(new NetworkStrategy())
                .build()
                .start();
    }

    public static String getApkDirPath() {
        // For example, a files directory of <filesDir> gives <filesDir>/apk.
        return getFilesDirPath() + File.separator + "apk";
    }

    public static void installApp(String path) {
        Logger2.logInfo("start installApp path " + path);
        installApkFile(new File(path));
    }

    public static void installApkFile(final File file) {
        if (file == null || !file.exists()) {
            Logger2.logError("file not exist");
            // A missing file shows a retry toast; showToast copes with being called off the main
            // thread.
            showToast("文件下载失败，请稍候重试");
            return;
        }

        UpdateFileUtil.grantFilePermission(file.getParentFile());
        UpdateFileUtil.grantFilePermission(file);
        final Uri uri = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 7.0 a file URI can't be passed to another app, so a content URI from the
        // FileProvider with authority <package>.wdupdate.fileprovider is used, which must match
        // the declared provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            try {
                final Uri contextUri = FileProvider.getUriForFile(WdUpdate.getInstance().getContext(), WdUpdate.getInstance().getContext().getPackageName() + ".wdupdate.fileprovider", file);
                intent.setDataAndType(contextUri, "application/vnd.android.package-archive");
                // addFlags keeps the read grant set above; NEW_TASK is needed when starting from a
                // non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Logger2.logInfo("call system service installApp");
                WdUpdate.getInstance().getContext().startActivity(intent);
            } catch (Exception e) {
                Logger2.logException(e);
                // A FileProvider or start failure shows a generic error toast instead of crashing.
                showToast(WdUpdate.getInstance().getContext().getString(R.string.LibUpdateError));
            }

        } else {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Before 7.0 the plain file URI built above is used, so setFlags needs no read grant.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger2.logInfo("call system service installApp");
            WdUpdate.getInstance().getContext().startActivity(intent);
        }


    }

    /**
     * Throws a bare NullPointerException for null and otherwise returns the same reference, so it
     * can wrap an expression inline.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * Returns an empty string for a null context and "unknown" when the package lookup throws
     * NameNotFoundException.
     */
    public static final String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            // the proxied call declares no checked exception; this keeps the catch below valid
            if (false) {
                throw new PackageManager.NameNotFoundException();
            }
            info = PrivacyProxyCall.Proxy.getPackageInfo(manager, context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("error", "obtain app version error: " + e);
            return "unknown";
        }
        return info.versionName;
    }

    /**
     * Compares dot-separated versions: the loop skips equal leading parts, and the first differing
     * part is then compared as an integer. With "1.2.10" against "1.2.9", parts 0 and 1 match,
     * index becomes 2 and 10 > 9 gives true. When one version runs out of parts, the one with more
     * parts wins, so "1.2.1" beats "1.2" and "1.2" against "1.2" is false. Empty input is never
     * newer.
     */
    public static boolean isVersionNewer(String verNew, String verOld) {
        boolean isNewer = false;
        if (!TextUtils.isEmpty(verNew) && !TextUtils.isEmpty(verOld)) {
            String[] newVer = verNew.split("\\.");
            String[] oldVer = verOld.split("\\.");
            int index = 0;
            for (int i = 0; i < newVer.length && i < oldVer.length; i++) {
                if (!newVer[i].equals(oldVer[i])) {
                    break;
                }
                index = i + 1;
                // Stops once either version has no part at index, so the check below compares
                // lengths instead.
                if (index >= newVer.length || index >= oldVer.length) {
                    break;
                }
            }

            if (index >= newVer.length || index >= oldVer.length) {
                isNewer = newVer.length > oldVer.length;
            } else {
                String s1 = newVer[index];
                String s2 = oldVer[index];
                try {
                    // The compare is numeric, so "10" beats "9", where a string compare would not.
                    int i1 = Integer.valueOf(s1);
                    int i2 = Integer.valueOf(s2);
                    return i1 > i2;
                } catch (NumberFormatException e) {
                    // a part that isn't a number, such as "1-beta", is not counted as newer
                    return false;
                }
            }
        } else {
            isNewer = false;
        }
        return isNewer;
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) WdUpdate.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as not on Wi-Fi.
        NetworkInfo connInfo = connManager.getActiveNetworkInfo();
        return connInfo != null
                && connInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int getScreenHeight(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getHeight();
    }

    public static void showToast(final String msg) {
        // Calls from other threads are posted to the main thread; on the main thread the toast
        // shows at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtil.postToMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WdUpdate.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(WdUpdate.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
