/*
 * Drives the update SDK end to end under Robolectric against a MockWebServer. Each test queues
 * canned server answers, starts a check through WdUpdate or WdUpdateFacade, waits for it, and then
 * asserts on listener codes, opened UpdateActivity windows and values kept in FileUtil. In these
 * tests the installed version behaves as 1.0.0, so answers of 1.0.0 or lower count as nothing new.
 * The WdUpdate singleton outlives each test, so setUp initializes the facade again and turns auto
 * popup off.
 */
package com.jalnelix.wdupdate;

import static com.jalnelix.wdupdate.TestSupport.answer;
import static com.jalnelix.wdupdate.TestSupport.app;
import static com.jalnelix.wdupdate.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.fenvolin.qualator.buyer.util.FileUtil;
import com.jalnelix.android.wdb.wdbupdate.R;
import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.jalnelix.wdupdate.lib.WdUpdate;
import com.jalnelix.wdupdate.lib.ui.UpdateActivity;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;
import com.jalnelix.wdupdate.lib.util.UpdateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Made fresh by TestSupport for each test and shut down in tearDown, so queued answers and
     * request counts never carry over between tests.
     */
    private MockWebServer server;
    /**
     * Listener codes in arrival order. The list is never cleared within a test, so check() finds
     * its own code by the size it saw before the call; it is synchronized because the listener
     * appends while await polls it.
     */
    private final List<Integer> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * A process-wide singleton shared by all tests, so any setting a test changes has to be reset
     * in setUp.
     */
    private final WdUpdate sdk = WdUpdate.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        WdUpdateFacade.initialize(app());
        // Off by default so check() calls open no window; tests that expect windows turn it on
        // first.
        sdk.setUpdateAutoPopup(false);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues one answer, replaces the listener, runs a check and blocks until one more code
     * arrives, then returns that code. Example: with two codes already recorded, before is 2 and
     * results.get(2) is this call's code.
     */
    private int check(MockResponse answer) {
        server.enqueue(answer);
        int before = results.size();
        sdk.setUpdateListener((result, response) -> results.add(result));
        sdk.update();
        await(() -> results.size() > before);
        return results.get(before);
    }

    /**
     * Robolectric returns and removes the oldest started activity intent, or null when none is
     * left, so each window is seen only once.
     */
    private Intent nextWindow() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void updateAsksTheServerAndOpensTheWindowForANewerVersion() throws Exception {
        sdk.setUpdateAutoPopup(true);
        server.enqueue(answer("1.0.1", 2, "http://h/a.apk"));
        List<UpdateResponse> got = new ArrayList<>();
        sdk.setUpdateListener((result, response) -> {
            results.add(result);
            got.add(response);
        });
        // true marks the check as manual, which shows up as manualUpdate=true in the path asserted
        // below.
        sdk.update(true);
        await(() -> !results.isEmpty());

        assertEquals("/grey.getUpdateInfo?manualUpdate=true&is64Device=1&is64Process=1",
                server.takeRequest().getPath());
        assertEquals(2, (int) results.get(0));
        assertEquals("http://h/a.apk", got.get(0).apkUrl);
        // With auto popup on, a newer version starts UpdateActivity with the answer under "data"
        // and the layout resource under "layout".
        Intent window = nextWindow();
        assertEquals(UpdateActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("1.0.1", ((UpdateResponse) window.getSerializableExtra("data")).versionName);
        assertEquals(R.layout.lib_update_activity_layout, window.getIntExtra("layout", 0));
    }

    @Test
    public void everyAnswerThatIsNotANewerVersionGivesZero() throws Exception {
        sdk.setUpdateAutoPopup(true);
        assertEquals(0, check(new MockResponse().setBody("null")));
        assertEquals(0, check(answer("2.0", 1, "")));
        assertEquals(0, check(answer("", 1, "http://h/a.apk")));
        assertEquals(0, check(answer("1.0.0", 1, "http://h/a.apk")));
        assertEquals(0, check(answer("0.9.9", 1, "http://h/a.apk")));
        assertEquals(0, check(new MockResponse().setResponseCode(500)));
        assertEquals(0, check(answer("1.1", 0, "http://h/a.apk")));
        assertNull(nextWindow());
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(UpdateUtil.isVersionNewer("1.10", "1.9"));
        assertFalse(UpdateUtil.isVersionNewer("1.9", "1.10"));
        assertTrue(UpdateUtil.isVersionNewer("1.0.0.1", "1.0.0"));
        assertFalse(UpdateUtil.isVersionNewer("1.0", "1.0.0"));
        assertFalse(UpdateUtil.isVersionNewer("1.0.0", "1.0.0"));
        assertTrue(UpdateUtil.isVersionNewer("2", "1.9.9"));
        assertFalse(UpdateUtil.isVersionNewer("", "1.0"));
    }

    /**
     * Returns how many windows one facade check opened. It waits for the request to reach the
     * server and then for TestSupport.awaitAnswers, because an arrived request does not yet mean
     * its answer was handled; draining every started intent also keeps windows out of the next
     * call's count.
     */
    private int checkNewVersion(MockResponse answer) {
        server.enqueue(answer);
        int before = server.getRequestCount();
        WdUpdateFacade.checkNewVersion(app());
        await(() -> server.getRequestCount() > before);
        TestSupport.awaitAnswers();
        int windows = 0;
        while (nextWindow() != null) {
            windows++;
        }
        return windows;
    }

    @Test
    public void checkNewVersionCachesRemindsAndOpensTheWindowTwiceThenAfterSevenDays() throws Exception {
        Context context = app();
        assertEquals(1, checkNewVersion(answer("1.1.0", 1, "http://h/a.apk")));
        assertEquals("1.1.0", WdUpdateFacade.getUpdateVersion(context));
        assertTrue(WdUpdateFacade.checkUpdateReminder(context));
        assertTrue(FileUtil.loadBoolean(context, "update_mention", false));
        assertEquals(1, checkNewVersion(answer("1.1.0", 1, "http://h/a.apk")));
        // For update type 1, the window for 1.1.0 shows on the first two checks and not on the
        // third.
        assertEquals(0, checkNewVersion(answer("1.1.0", 1, "http://h/a.apk")));
        // 691,200,000 ms is eight days before now, past the seven-day wait, so the next check
        // shows 1.1.0 again.
        FileUtil.saveLong(context, "version_time_1.1.0", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        assertEquals(1, checkNewVersion(answer("1.1.0", 1, "http://h/a.apk")));
        // A stored time of 0 gives no window on the next check, unlike the eight-day-old time.
        FileUtil.saveLong(context, "version_time_1.1.0", 0);
        assertEquals(0, checkNewVersion(answer("1.1.0", 1, "http://h/a.apk")));
        // a newer version starts counting again, and a forced update is always shown
        assertEquals(1, checkNewVersion(answer("1.2.0", 2, "http://h/a.apk")));
        // Unlike type 1, update type 2 opens a window on every check, here three in a row.
        assertEquals(1, checkNewVersion(answer("1.2.0", 2, "http://h/a.apk")));
        assertEquals(1, checkNewVersion(answer("1.2.0", 2, "http://h/a.apk")));
        // nothing new: the red dot goes, the cache stays
        assertEquals(0, checkNewVersion(answer("1.0.0", 1, "http://h/a.apk")));
        assertFalse(FileUtil.loadBoolean(context, "update_mention", true));
        assertEquals("1.2.0", WdUpdateFacade.getUpdateVersion(context));
    }

    @Test
    public void checkNewVersionInTheBackgroundCachesWithoutAWindow() throws Exception {
        // Lists the app's own process as cached so the app counts as in the background; the answer
        // is still cached, but no window opens.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        assertEquals(0, checkNewVersion(answer("1.1.0", 1, "http://h/a.apk")));
        assertEquals("1.1.0", WdUpdateFacade.getUpdateVersion(app()));
    }

    @Test
    public void theCachedVersionOnceInstalledIsCleared() throws Exception {
        checkNewVersion(answer("1.0.0", 1, "http://h/a.apk"));
        // An entry for 1.0.0, the installed version, with all six keys and its per-version
        // reminder flag.
        FileUtil.saveString(app(), "update_info", "{\"sizeof\":1,\"url\":\"u\",\"description\":\"\",\"updateType\":1,"
                + "\"version_name\":\"1.0.0\",\"title\":\"\"}");
        FileUtil.saveBoolean(app(), "update_mention_1.0.0", true);
        assertTrue(WdUpdateFacade.checkUpdateReminder(app()));
        // After the next check, even one answered with 404, the entry, its reminder and the cached
        // version all read as cleared.
        checkNewVersion(new MockResponse().setResponseCode(404));
        assertNull(WdUpdateFacade.loadUpdateInfo(app()));
        assertFalse(WdUpdateFacade.checkUpdateReminder(app()));
        assertEquals("", WdUpdateFacade.getUpdateVersion(app()));
    }

    @Test
    public void cachedInfoWithAMissingKeyReadsAsNone() {
        // Lacks sizeof, description, updateType and title, unlike the entry in the previous test,
        // and so loads as null with no reminder.
        FileUtil.saveString(app(), "update_info", "{\"url\":\"u\",\"version_name\":\"1.1\"}");
        assertNull(WdUpdateFacade.loadUpdateInfo(app()));
        assertFalse(WdUpdateFacade.checkUpdateReminder(app()));
    }

    @Test
    public void plugInListenerGetsTheThreeCodesAndNullRemovesIt() throws Exception {
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        WdUpdateFacade.setUpdatePlugInListener(codes::add);
        // Answers are queued as newer, same as installed, then HTTP 500; the loop waits for each
        // code before the next call, so each call takes its own answer.
        server.enqueue(answer("1.1.0", 1, "http://h/a.apk"));
        server.enqueue(answer("1.0.0", 1, "http://h/a.apk"));
        server.enqueue(new MockResponse().setResponseCode(500));
        for (int i = 1; i <= 3; i++) {
            int n = i;
            WdUpdateFacade.updateManual();
            await(() -> codes.size() == n);
        }
        assertEquals(List.of(WdUpdateFacade.UPDATE_HAS_NEW, WdUpdateFacade.UPDATE_NO_NEW, WdUpdateFacade.UPDATE_NO_NEW),
                codes);

        // Passing null removes the listener: the fourth check reaches the server but adds no code.
        WdUpdateFacade.setUpdatePlugInListener(null);
        server.enqueue(answer("1.1.0", 1, "http://h/a.apk"));
        WdUpdateFacade.update();
        // The server counts every request since this test created it, so 4 means the three manual
        // checks plus this one.
        await(() -> server.getRequestCount() == 4);
        TestSupport.awaitAnswers();
        assertEquals(3, codes.size());
    }
}
