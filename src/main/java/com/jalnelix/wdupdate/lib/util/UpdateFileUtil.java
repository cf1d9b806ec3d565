/*
 * File helpers for the update flow. They locate the installed APK, merge a downloaded patch with
 * it into update.apk, delete the cached patch and APK, make files readable for the installer and
 * check free space. Paths come from UpdateUtil, so update.df and update.apk are the same files
 * that UpdateUtil.getUpdateFile names. mergeApk needs getSourceApkPath to resolve the installed
 * app and the patch file to exist beforehand.
 */
package com.jalnelix.wdupdate.lib.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.jalnelix.android.lib.supdate.MergeConfig;
import com.jalnelix.android.lib.supdate.PatchMerger;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.download.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UpdateFileUtil {

    /**
     * 40 MiB, which is 41,943,040 bytes, compared against usable space in the internal files
     * directory.
     */
    private static final long MIN_STORAGE = 40 * 1024 * 1024;

    public static void deleteUpdateFiles() {
        // Both the patch and the full APK are removed, so a later isApkDownloaded check finds no
        // cached download.
        final File dfFile = new File(UpdateUtil.getApkDirPath(), "update.df");
        final File updateFile = new File(UpdateUtil.getApkDirPath(), "update.apk");

        if (dfFile != null && dfFile.exists()) {
            dfFile.delete();
        }

        if (updateFile != null && updateFile.exists()) {
            updateFile.delete();
        }
    }

    public static String getSourceApkPath() {
        String packageName = WdUpdate.getInstance().getContext().getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        ApplicationInfo sourceApplicationInfo = null;
        try {
            // sourceDir is the path of the installed base APK, which serves as the source for the
            // patch merge.
            sourceApplicationInfo = WdUpdate.getInstance().getContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged and falls through to return null.
            Logger2.logException(e);
        }
        if (sourceApplicationInfo != null) {
            return sourceApplicationInfo.sourceDir;
        }
        return null;
    }

    public static boolean mergeApk(File patchFile, DownloadInfo info) {
        // Without the installed APK there is nothing to apply the patch to.
        if (TextUtils.isEmpty(UpdateFileUtil.getSourceApkPath())) {
            Logger2.logError("getSourceApkPath empty");
            return false;
        }

        Logger2.logInfo("source apk md5 is " + Md5Utils.getMd5(UpdateFileUtil.getSourceApkPath()));

        // The merger receives the patch path, its expected patchMd5, the installed APK and
        // update.apk as output, which is the same file that isApkDownloaded and installApkFile use
        // later.
        MergeConfig config = new MergeConfig.Builder()
                .setPatchPath(patchFile.getPath())
                .setPatchMd5(info.patchMd5)
                .setSourcePath(UpdateFileUtil.getSourceApkPath())
                .setOutputPath(UpdateUtil.getUpdateFile(false).getAbsolutePath())
                .build();
        Logger2.logInfo("start merge");
        // The merger's boolean is returned as is; callers handle a false result.
        return PatchMerger.merge(WdUpdate.getInstance().getContext(), config);
    }

    public static void grantFilePermission(File file) {
        // Mode 755 lets other users read the file and traverse the directory; installApkFile
        // applies it to the apk directory and then to the file.
        String command = "chmod 755 " + file.getAbsolutePath();
        try {
            Process process = Runtime.getRuntime().exec(command);
            // Waiting lets chmod finish before the install intent is sent; its exit code is not
            // checked.
            process.waitFor();
            process.destroy();
            Logger2.logInfo(String.format("%s get permission successful", file.getAbsolutePath()));
        } catch (Exception e) {
            Logger2.logError(String.format("%s get permission error", file.getAbsolutePath()));
            Logger2.logException(e);
        }
    }

    public static boolean hasEnoughSpace() {
        // The comparison is strictly greater, so exactly 41,943,040 usable bytes counts as not
        // enough.
        return WdUpdate.getInstance().getContext().getFilesDir().getUsableSpace() > MIN_STORAGE;
    }

    /**
     * Each stream is closed on its own, so a failure closing the input doesn't leave the output
     * open; close errors are ignored.
     */
    public static void closeStreams(InputStream in, FileOutputStream out) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }

        if (out != null) {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }

    }

    public static String getFileNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The content disposition passed is empty, so the name is taken from the URL itself.
        return URLUtil.guessFileName(url, "", extension);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            // Any other state: we can neither read nor write.
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageReadable;
        // Unlike isExternalStorageMounted, read-only media also counts here.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageReadable = true;
        } else {
            mExternalStorageReadable = false;
        }
        return mExternalStorageReadable;
    }

    /**
     * Call this method to get a File object and create the directory
     */
    public static File getExternalFilesDirectory() {
        File appDirectory = WdUpdate.getInstance().getContext().getExternalFilesDir("");
        if (!appDirectory.exists()) {
            if (!appDirectory.mkdirs()) {
                // A failed mkdirs is only logged; the directory is still returned and may not
                // exist.
                Logger2.logError("Directory not created");
            }
        }
        return appDirectory;
    }


}
