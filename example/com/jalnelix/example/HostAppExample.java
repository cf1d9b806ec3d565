package com.jalnelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.jalnelix.wdupdate.TestSupport;
import com.jalnelix.wdupdate.lib.ui.UpdateActivity;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app's part, with Robolectric as the Android host: initialize the library, bring an
 * activity to the foreground, check for a new version against the server that -Dthor.baseUrl
 * names, and print what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    @Test
    public void checkNewVersion() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        WdUpdateFacade.initialize(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        WdUpdateFacade.checkNewVersion(host);
        // the answer comes on a "thor-" thread and is handed to the main looper
        long deadline = System.currentTimeMillis() + 15000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (TestSupport.askingServer() && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();

        // a result other than 0 opens the window (in the foreground) and is cached with its updateType
        Intent opened = shadowOf(app).getNextStartedActivity();
        UpdateResponse shown = opened == null ? null : (UpdateResponse) opened.getSerializableExtra(UpdateActivity.UPDATE_INFO);
        UpdateResponse cached = WdUpdateFacade.loadUpdateInfo(app);
        int result = shown != null ? shown.updateType : cached != null ? cached.updateType : 0;
        System.out.println("installed version: " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        System.out.println("result (updateType, 0 = nothing new): " + result);
        System.out.println("cached version: '" + WdUpdateFacade.getUpdateVersion(app) + "'");
        System.out.println("reminder: " + WdUpdateFacade.checkUpdateReminder(app));
        if (shown == null) {
            System.out.println("opened: nothing");
        } else {
            System.out.println("opened: " + opened.getComponent().getClassName() + " for version " + shown.versionName
                    + ", updateType " + shown.updateType + ", apkUrl " + shown.apkUrl + ", title '" + shown.title
                    + "', description '" + shown.description + "'");
        }
    }
}
