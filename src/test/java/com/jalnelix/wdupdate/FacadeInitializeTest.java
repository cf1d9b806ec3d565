/*
 * Checks what WdUpdateFacade.initialize(app) sets up on the WdUpdate singleton: it is marked
 * initialized, keeps the very Application object, creates the download notification channel in the
 * library's group, selects WdutEventTracker and WdImageLoader as its adaptees, and has an
 * open-notification object.
 */
package com.jalnelix.wdupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.jalnelix.wdupdate.adapter.WdImageLoader;
import com.jalnelix.wdupdate.adapter.WdutEventTracker;
import com.jalnelix.wdupdate.lib.WdUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacadeInitializeTest {
    @Test
    public void initializeKeepsContextMakesChannelAndPicksWdutAndWdImage() {
        Application app = RuntimeEnvironment.getApplication();
        WdUpdateFacade.initialize(app);

        WdUpdate sdk = WdUpdate.getInstance();
        assertTrue(sdk.isInited());
        // assertSame rather than assertEquals: the application instance itself must be kept, not
        // some other context.
        assertSame(app, sdk.getContext());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("com.jalnelix.wdupdate.lib.download.observer.NotifyObserver");
        assertNotNull(channel);
        assertEquals("com.jalnelix.wdupdate.lib", channel.getGroup());
        assertTrue(sdk.getAdapteeManager().getTracker() instanceof WdutEventTracker);
        assertTrue(sdk.getAdapteeManager().getImageLoader() instanceof WdImageLoader);
        assertNotNull(sdk.getOpenNotification());
    }
}
