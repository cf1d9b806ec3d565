/*
 * Robolectric tests of UpdateActivity, the update window: its texts and image, how forced and
 * normal updates treat the close and update buttons on Wi-Fi and mobile data, downloading inside
 * the dialog with the install permission, download errors, an already downloaded APK, the height
 * limit for long text and the edge swipe. Each test opens the window through
 * WdUpdate.showUpdateWindow, takes the intent that call started and builds the activity from it.
 * setUp allows closing on mobile data and auto-downloading on Wi-Fi, and records the UI listener's
 * close and update calls in ui.
 */
package com.jalnelix.wdupdate;

import static com.jalnelix.wdupdate.TestSupport.app;
import static com.jalnelix.wdupdate.TestSupport.await;
import static com.jalnelix.wdupdate.TestSupport.response;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.jalnelix.wdupdate.lib.R;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.ui.UpdateActivity;
import com.jalnelix.wdupdate.lib.ui.UpdateUiListener;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private MockWebServer server;
    private final List<String> ui = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        WdUpdateFacade.initialize(app());
        // Later tests rely on both settings: a forced update on mobile data shows its close
        // button, and closing on Wi-Fi starts a silent download.
        WdUpdate.getInstance().setMobileNetCanClose(true).setWifiAutoDownload(true);
        WdUpdate.getInstance().setUiListener(new UpdateUiListener() {
            @Override
            public void onClose() {
                ui.add("close");
            }

            @Override
            public void onUpdate() {
                ui.add("update");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Robolectric only records the started intent, so the activity is built and set up from it
     * here to get a live window.
     */
    private UpdateActivity open(UpdateResponse response) {
        WdUpdate.getInstance().showUpdateWindow(response);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    private String text(UpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(UpdateActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Makes the given connectivity type the active connected network.
     */
    private void network(int type) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Fakes a finished download: a one-byte file at the APK path and the URL saved as the
     * downloaded one, enough for the window to offer install without any request.
     */
    private void downloaded(String apkUrl) throws Exception {
        File apk = UpdateUtil.getApkFile();
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        UpdateUtil.saveUpdateUrl(app(), apkUrl);
    }

    @Test
    public void windowShowsTitleDescriptionAndImageAndSwallowsKeys() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is the first queued response, so the window's request for imgUrl gets it.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        UpdateResponse response = response(url("/a.apk"), "x", 1);
        response.title = "春季版";
        response.description = "修复问题";
        response.imgUrl = url("/img.png");
        UpdateActivity activity = open(response);

        // The title is the response title, a space, "V" and versionName.
        assertEquals("春季版 V2.0.0", text(activity, R.id.lib_update_id_title));
        assertEquals("修复问题", text(activity, R.id.lib_update_content));
        assertEquals("立即更新", text(activity, R.id.lib_update_id_ok));
        assertEquals(View.VISIBLE, shown(activity, R.id.lib_update_id_close));
        ImageView image = activity.findViewById(R.id.lib_update_img);
        // The image loads asynchronously; await runs the main looper until a drawable is set.
        await(() -> image.getDrawable() != null);
        // Back is consumed: onKeyDown returns true and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        response.title = "";
        // An empty title falls back to the default title text before the version.
        assertEquals("发现新版本 V2.0.0", text(open(response), R.id.lib_update_id_title));
        // Without an intent carrying update info the activity finishes during create.
        assertTrue(Robolectric.buildActivity(UpdateActivity.class).create().get().isFinishing());
    }

    @Test
    public void anApkAlreadyDownloadedShowsTheInstallStateAndInstallsAtOnce() throws Exception {
        downloaded(url("/a.apk"));
        UpdateActivity activity = open(response(url("/a.apk"), "x", 2));
        // The normal title and content are hidden and the second title shown instead, with the
        // button in its install wording.
        assertEquals(View.GONE, shown(activity, R.id.lib_update_title));
        assertEquals(View.VISIBLE, shown(activity, R.id.lib_update_id_title2));
        assertEquals(View.GONE, shown(activity, R.id.lib_update_content));
        assertEquals("立即安装", text(activity, R.id.lib_update_id_ok));

        activity.findViewById(R.id.lib_update_id_ok).performClick();
        assertNotNull(TestSupport.nextInstall());
        // Install starts at once with no request to the server, and the listener hears update.
        assertEquals(0, server.getRequestCount());
        assertEquals(List.of("update"), ui);
    }

    @Test
    public void closeOnAForcedUpdateHidesOnWifiAndOnMobileDataWhenNotAllowed() {
        network(ConnectivityManager.TYPE_WIFI);
        // Forced update on Wi-Fi has no close button; on mobile data it shows while closing there
        // is allowed, and hides once that is turned off. The URL "u" is never fetched here.
        assertEquals(View.GONE, shown(open(response("u", "x", 2)), R.id.lib_update_id_close));
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(View.VISIBLE, shown(open(response("u", "x", 2)), R.id.lib_update_id_close));
        WdUpdate.getInstance().setMobileNetCanClose(false);
        assertEquals(View.GONE, shown(open(response("u", "x", 2)), R.id.lib_update_id_close));
    }

    @Test
    public void aLongDescriptionKeepsTheDialogWithinSeventyPercentOfTheScreen() {
        UpdateResponse response = response("u", "x", 1);
        // 300 lines of text, far more than the dialog can show at once.
        response.description = "新功能\n".repeat(300);
        UpdateActivity activity = open(response);
        // One looper pass lets the window apply its height limit before measuring.
        await(() -> true);
        View dialog = activity.findViewById(R.id.lib_update_dialog);
        // Measuring with the real width and an unspecified height gives the height the dialog asks
        // for.
        dialog.measure(View.MeasureSpec.makeMeasureSpec(dialog.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Seventy percent in integer maths: a 1000-pixel screen gives 7000 / 10 = 700.
        int max = UpdateUtil.getScreenHeight(activity) * 7 / 10;
        // The scroll view has been given a fixed positive height, which is what caps the dialog.
        assertTrue(activity.findViewById(R.id.lib_update_scroll).getLayoutParams().height > 0);
        assertTrue(dialog.getMeasuredHeight() + " > " + max, dialog.getMeasuredHeight() <= max);
    }

    @Test
    public void updateNowOnAForcedUpdateDownloadsInTheDialogThenAsksToInstall() throws Exception {
        // Both APKs are signed with the "app" key, so the new one passes the signature check
        // against the installed one.
        byte[] apk = TestSupport.apk("app", "new");
        TestSupport.installedApp(TestSupport.apk("app", "old"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // Installing packages is not allowed yet, so after downloading the window has to ask for
        // the permission instead of installing.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateActivity activity = open(response(url("/a.apk"), TestSupport.md5(apk), 2));
        List<String> downloads = new CopyOnWriteArrayList<>();
        // Set after opening and before the click, so the listener sees the whole download.
        TestSupport.recordDownloads(downloads);

        activity.findViewById(R.id.lib_update_id_ok).performClick();
        // A forced update downloads inside the dialog; await returns once the URL counts as
        // downloaded.
        await(() -> UpdateUtil.isApkDownloaded(url("/a.apk")));
        assertEquals("start", downloads.get(0));
        assertEquals("200 " + UpdateUtil.getApkFile().getPath(), downloads.get(downloads.size() - 1));
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The progress bar is hidden while its text still reads 100%, and no install has started
        // yet.
        assertEquals(View.GONE, shown(activity, R.id.lib_update_progress));
        assertEquals("100%", text(activity, R.id.lib_update_progress_text));
        assertNull(TestSupport.nextInstall());

        // Granting the permission with request code 1000 lets the install go ahead, using the
        // downloaded bytes.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(TestSupport.nextInstall());
        assertArrayEquals(apk, Files.readAllBytes(UpdateUtil.getApkFile().toPath()));
    }

    @Test
    public void aDownloadErrorInTheDialogShowsAToastAndCloses() {
        server.enqueue(new MockResponse().setResponseCode(404));
        UpdateActivity activity = open(response(url("/a.apk"), "x", 2));
        activity.findViewById(R.id.lib_update_id_ok).performClick();
        await(() -> true);
        // Right after the click the button gives way to the progress bar; the 404 then closes the
        // window and shows the failure toast.
        assertEquals(View.GONE, shown(activity, R.id.lib_update_id_ok));
        assertEquals(View.VISIBLE, shown(activity, R.id.lib_update_progress));
        await(activity::isFinishing);
        await(() -> "下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateNowOnANormalUpdateHandsTheDownloadOnAndCloses() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        UpdateActivity activity = open(response(url("/a.apk"), "x", 1));
        activity.findViewById(R.id.lib_update_id_ok).performClick();
        // A normal update hands off: the window finishes at once and the download of /a.apk goes
        // on without it; takeRequest blocks until that request arrives.
        assertTrue(activity.isFinishing());
        assertEquals("/a.apk", server.takeRequest().getPath());
        assertEquals(List.of("update"), ui);
    }

    @Test
    public void closeOnWifiStartsASilentDownloadAndOnMobileDataDoesNot() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        UpdateActivity activity = open(response(url("/a.apk"), "x", 1));
        // Closing with no network set reports close and starts nothing: 300 ms later the server
        // has no request.
        activity.findViewById(R.id.lib_update_id_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("close"), ui);
        Thread.sleep(300);
        assertEquals(0, server.getRequestCount());

        // On Wi-Fi, closing starts a silent download of the APK URL, as setWifiAutoDownload(true)
        // allows.
        network(ConnectivityManager.TYPE_WIFI);
        open(response(url("/a.apk"), "x", 1)).findViewById(R.id.lib_update_id_close).performClick();
        assertEquals("/a.apk", server.takeRequest().getPath());
    }

    @Test
    public void aSwipeFromTheLeftEdgeFinishesTheDialog() {
        UpdateActivity activity = open(response("u", "x", 1));
        int width = activity.getWindow().getDecorView().getWidth();
        // A swipe from the middle does not close; one starting at x=1 on the left edge and moving
        // to 90% of the width does.
        assertFalse(swipe(activity, width / 2f, width).isFinishing());
        assertTrue(swipe(activity, 1, width * 0.9f).isFinishing());
    }

    /**
     * Feeds a down, a move and an up at y=50, 10 ms apart, through dispatchTouchEvent so the
     * activity's own touch handling sees them.
     */
    private static UpdateActivity swipe(UpdateActivity activity, float from, float to) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, 50, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 50, 0));
        return activity;
    }
}
