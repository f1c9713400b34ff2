/*
 * Each test starts from a stored login with MainActivity shown. setUp waits for the screen's
 * delayed start of MqttService and then discards the recorded starts, so each test sees only the
 * services its own broadcast starts or stops. broadcast sends a system intent and idles the main
 * looper, so the screen's receivers run before the asserts.
 */
package team.uplink.app.ui.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.mqtt.MqttSyncJob;
import team.uplink.app.mqtt.service.MqttService;

/**
 * What every screen does while it is shown: it keeps the connection itself, follows airplane mode
 * and the network, and clears the app's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApp);

    @Before
    public void showAScreen() throws InterruptedException {
        MainActivityTest.login();
        Robolectric.buildActivity(MainActivity.class).setup();
        // the screen starts the service 100 ms after it is shown
        for (int i = 0; i < 500 && mShadowApp.peekNextStartedService() == null; i++) {
            Thread.sleep(10);
        }
        // Without this the tests' getNextStartedService would first return the screen's own start.
        mShadowApp.clearStartedServices();
    }

    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void airplaneModeStopsTheServiceAndStartsItAgain() {
        // Airplane mode is read from Settings.Global, so the value must be set before the
        // broadcast that announces it.
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertEquals(MqttService.class.getName(), mShadowApp.getNextStoppedService().getComponent().getClassName());

        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertEquals(MqttService.class.getName(), mShadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLostNetworkDropsTheConnectionAndAFoundOneMakesItAgain() {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored below.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network means no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // The screen sends the service a start with the DISCONNECT action rather than stopping it.
        assertEquals("team.uplink.app.mqtt.DISCONNECT", mShadowApp.getNextStartedService().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        Intent start = mShadowApp.getNextStartedService();
        // A start with a null action is the plain start that makes the connection again.
        assertEquals(MqttService.class.getName() + " null", start.getComponent().getClassName() + " " + start.getAction());
    }

    @Test
    public void aScreenShownClearsTheNotificationsAndTheSyncJob() {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // A news notification and a scheduled sync job both exist before a second screen is shown.
        notifications.notify(NotificationsManager.NEWS_INDEX, new Notification.Builder(mApp, "uplink_news_id").build());
        MqttSyncJob.scheduleJob();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Showing the screen cancels every notification and the sync job.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(MqttSyncJob.TAG).isEmpty());
    }
}
