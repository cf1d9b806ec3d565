/*
 * Robolectric tests of the download path against a local MockWebServer: full APKs checked by MD5
 * and signing key, bsdiff patches merged into the installed APK with fallback to the full APK, the
 * notification used when notifications are off, plain file downloads, the install intent, and
 * where reports are logged. setUp points the client at the server and fakes an installed app
 * signed with the same key as the new APK. A listener turns download callbacks into strings in
 * events, which each test waits on through awaitEnd before checking files, requests and started
 * intents.
 */
package com.jalnelix.wdupdate;

import static com.jalnelix.wdupdate.TestSupport.apk;
import static com.jalnelix.wdupdate.TestSupport.app;
import static com.jalnelix.wdupdate.TestSupport.await;
import static com.jalnelix.wdupdate.TestSupport.md5;
import static com.jalnelix.wdupdate.TestSupport.response;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.jalnelix.wdupdate.lib.MergeMsgReceiver;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.ReportUtil;
import com.jalnelix.wdupdate.lib.util.UpdateFileUtil;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.sigpipe.jbsdiff.Diff;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Content URI prefix of the library's FileProvider: the update APK shows up under its apk root
     * as apk/update.apk, and downloadFile's files under its external root.
     */
    private static final String PROVIDER = "content://com.jalnelix.wdupdate.lib.wdupdate.fileprovider/";
    private MockWebServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private byte[] installed;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        WdUpdateFacade.initialize(app());
        // Both APKs are signed with the "app" key but hold different classes.dex text, so their
        // MD5s differ and a patch between them is not empty.
        installed = apk("app", "version 1");
        apk = apk("app", "version 2, a little longer");
        TestSupport.installedApp(installed);
        TestSupport.recordDownloads(events);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse file(byte[] data) {
        return new MockResponse().setBody(new Buffer().write(data));
    }

    private UpdateResponse full(String md5) {
        return response(server.url("/a.apk").toString(), md5, 1);
    }

    private String awaitEnd() {
        // A finished download reports 200 or 500 through onComplete; the extra idle pass lets work
        // posted after that callback run before the last event is read.
        await(() -> events.stream().anyMatch(e -> e.startsWith("200 ") || e.startsWith("500 ")));
        await(() -> true);
        return events.get(events.size() - 1);
    }

    @Test
    public void aSilentFullApkIsCheckedAndRemembered() throws Exception {
        server.enqueue(file(apk));
        UpdateResponse response = full(md5(apk));
        // true asks for a silent update: the APK is fetched and kept, but no install screen
        // starts, as the null nextInstall at the end shows.
        UpdateUtil.checkAndUpdate(response, true);

        assertEquals("200 " + UpdateUtil.getApkFile().getPath(), awaitEnd());
        assertEquals("start", events.get(0));
        assertEquals("100%", events.get(events.size() - 2));
        assertArrayEquals(apk, Files.readAllBytes(UpdateUtil.getApkFile().toPath()));
        // The finished download is also remembered for this response, which await polls for while
        // running the main looper.
        await(() -> WdUpdate.getInstance().hasDownload(app(), response));
        assertNull(TestSupport.nextInstall());
    }

    @Test
    public void aFullApkWithAWrongMd5OrSignatureOrAnHttpErrorFails() throws Exception {
        byte[] other = apk("other", "version 2");
        byte[] unsigned = apk(null, "version 2");
        // Four cases, each ending in 500: the right APK with the installed APK's MD5, so the MD5
        // differs; an APK signed with the "other" key and an unsigned one, both with their own
        // correct MD5, so only the signature check can reject them; and a 404 with MD5 "x".
        for (byte[] served : new byte[][]{apk, other, unsigned, null}) {
            events.clear();
            server.enqueue(served == null ? new MockResponse().setResponseCode(404) : file(served));
            UpdateUtil.startUpdate(full(served == apk ? md5(installed) : served == null ? "x" : md5(served)), true);
            assertEquals("500 " + UpdateUtil.getApkFile().getPath(), awaitEnd());
            // A failed download must not leave its URL marked as downloaded.
            assertFalse(UpdateUtil.isApkDownloaded(server.url("/a.apk").toString()));
        }
    }

    /**
     * Queues the patch before the full APK: MockWebServer answers in queue order, so the /a.df
     * request gets the patch and a later /a.apk request gets the APK; md5 still names the full
     * APK, so a fallback download can pass its check.
     */
    private UpdateResponse patch(byte[] patch, String patchMd5, String sourceMd5) throws Exception {
        server.enqueue(file(patch));
        server.enqueue(file(apk));
        UpdateResponse response = full(md5(apk));
        response.patchUrl = server.url("/a.df").toString();
        response.patchMd5 = patchMd5;
        response.patchSourceMd5 = sourceMd5;
        return response;
    }

    @Test
    public void aPatchIsMergedIntoTheInstalledApkAndInstalled() throws Exception {
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        // jbsdiff builds a patch from the installed APK to the new one, so merging it into the
        // installed bytes must give exactly apk.
        Diff.diff(installed, apk, diff);
        // Both MD5s are right here: the patch's own and the installed APK's as the source.
        WdUpdate.getInstance().startUpdate(patch(diff.toByteArray(), md5(diff.toByteArray()), md5(installed)));
        // other apps can't send the merge result
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver
                instanceof MergeMsgReceiver && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));

        assertEquals("200 " + UpdateUtil.getApkFile().getPath(), awaitEnd());
        assertArrayEquals(apk, Files.readAllBytes(UpdateUtil.getApkFile().toPath()));
        // One request only: the merged patch is enough, and the queued full APK is never fetched.
        assertEquals(1, server.getRequestCount());
        // Not silent, so the merged APK is opened for install through the provider.
        assertEquals(PROVIDER + "apk/update.apk", TestSupport.nextInstall().getData().toString());
    }

    @Test
    public void aWrongPatchOrSourceMd5OrAFailedMergeFallsBackToTheFullApk() throws Exception {
        byte[] broken = "not a patch".getBytes();
        // Three failures: a wrong patch MD5, a wrong source MD5, and right MD5s over bytes that
        // are no valid patch, so the merge fails. Building the array queues six responses up
        // front, patch then APK for each, and each loop pass uses one pair.
        UpdateResponse[] cases = {patch(broken, "x", md5(installed)), patch(broken, md5(broken), "x"),
                patch(broken, md5(broken), md5(installed))};
        for (UpdateResponse response : cases) {
            events.clear();
            int before = server.getRequestCount();
            WdUpdate.getInstance().startUpdate(response);
            assertEquals("200 " + UpdateUtil.getApkFile().getPath(), awaitEnd());
            // The patch is fetched in every case, then the full APK; takeRequest reads them in the
            // order they reached the server.
            assertEquals("/a.df", server.takeRequest().getPath());
            assertEquals("/a.apk", server.takeRequest().getPath());
            // Exactly two new requests per case: nothing is fetched beyond the full APK.
            assertEquals(before + 2, server.getRequestCount());
            assertArrayEquals(apk, Files.readAllBytes(UpdateUtil.getApkFile().toPath()));
        }
    }

    @Test
    public void updateNowWithNotificationsOffShowsTheTipThenProgressInANotification() throws Exception {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // With notifications disabled the library still posts its progress notification, after a
        // tip toast.
        shadowOf(manager).setNotificationsEnabled(false);
        // Delaying the headers by 500 ms keeps the download running long enough to find the
        // notification before it is removed.
        server.enqueue(file(apk).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        UpdateUtil.checkAndUpdate(full(md5(apk)), false);

        assertEquals("前往“设置-通知”，打开通知开关看到升级进度～", ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.jalnelix.wdupdate.lib.download.observer.NotifyObserver", notification.getChannelId());
        assertEquals("正在下载新版本", shadowOf(notification).getContentTitle());
        // The notification's content PendingIntent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // On success the notification goes away and the install screen is started.
        await(() -> shadowOf(manager).getAllNotifications().isEmpty() && shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(PROVIDER + "apk/update.apk", TestSupport.nextInstall().getData().toString());

        // Second round: a 404 for /b.apk clears the notification and ends with the failure toast.
        server.enqueue(new MockResponse().setResponseCode(404));
        events.clear();
        UpdateUtil.checkAndUpdate(response(server.url("/b.apk").toString(), md5(apk), 1), false);
        awaitEnd();
        await(() -> shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("更新失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFileSavesUnderExternalFilesAndInstallsAnApk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.enqueue(file(apk));
        WdUpdateFacade.downloadFile(server.url("/files/shop.apk").toString());
        awaitEnd();
        // The saved name is the last segment of the URL path, here shop.apk, and the install URI
        // uses the provider's external root.
        File saved = new File(UpdateFileUtil.getExternalFilesDirectory(), "shop.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(PROVIDER + "external/shop.apk", TestSupport.nextInstall().getData().toString());

        // An empty URL and a non-HTTP scheme are refused before any request, so the count stays at
        // the one from shop.apk.
        WdUpdateFacade.downloadFile("");
        WdUpdateFacade.downloadFile("ftp://h/a.apk");
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void installViewsTheApkThroughTheFileProviderOrSaysItIsMissing() throws Exception {
        File file = UpdateUtil.getApkFile();
        // No file exists yet, so install shows a toast and starts nothing.
        UpdateUtil.installApkFile(file);
        assertEquals("文件下载失败，请稍候重试", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextInstall());

        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        // installApp takes a path and yields the same FileProvider URI as for update.apk.
        UpdateUtil.installApp(file.getPath());
        Intent install = TestSupport.nextInstall();
        assertEquals(PROVIDER + "apk/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Neither the APK nor its folder may be writable by others.
        for (File made : new File[]{file, file.getParentFile()}) {
            assertFalse(Files.getPosixFilePermissions(made.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void reportsReachTheChosenTrackerOnlyOutOfDebugMode() {
        // Every report carries versionName 2.0.0 from TestSupport.response, which shows up as
        // arg1.
        UpdateResponse response = full("x");
        // This first report is made in debug mode and, as the count of two WDUT lines shows, is
        // not logged.
        ReportUtil.reportUpdateStatus(response, "1");
        WdUpdate.getInstance().setDebug(false);
        ReportUtil.reportUpdateStatus(response, "1");
        // With debug off, a status report and a failed report both go to the WDUT tag.
        ReportUtil.reportUpdate(response, "version is empty");
        // Initializing again with true switches reports to the AppMonitor tag, where only the
        // third report, status 2, is logged at INFO level.
        WdUpdate.getInstance().initialize(app(), true);
        ReportUtil.reportUpdateStatus(response, "2");
        // Debug mode is turned back on after the last report.
        WdUpdate.getInstance().setDebug(true);

        List<ShadowLog.LogItem> wdut = ShadowLog.getLogsForTag("WDUT");
        assertEquals(2, wdut.size());
        assertTrue(wdut.get(0).msg, wdut.get(0).msg.startsWith(
                "event=3113 page=WdUpdate arg1=2.0.0 arg2=1 arg3=1 failed=false args={"));
        // The status report has no apkVersion key in its args.
        assertFalse(wdut.get(0).msg.contains("apkVersion"));
        // The failure report has arg2 and arg3 at 0 and failed=true, with the message as errorMsg.
        assertTrue(wdut.get(1).msg, wdut.get(1).msg.contains("arg2=0 arg3=0 failed=true"));
        assertTrue(wdut.get(1).msg.contains("errorMsg=version is empty"));
        List<ShadowLog.LogItem> monitor = ShadowLog.getLogsForTag("AppMonitor");
        assertEquals(1, monitor.size());
        assertTrue(monitor.get(0).msg.contains("status=2"));
        assertEquals(Log.INFO, monitor.get(0).type);
    }
}
