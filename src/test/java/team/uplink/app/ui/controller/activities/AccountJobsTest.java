/*
 * Each test starts from a stored login, either MainActivityTest.login or the AppHost rule's login.
 * Requests to MqttService show up as started-service intents carrying topic and payload extras.
 * published drains that queue of intents. Calling it before an action discards older requests, and
 * calling it after returns only the topics the action produced.
 */
package team.uplink.app.ui.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.service.MyFirebaseMessagingService;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;

/** The account's jobs besides logging in: logging out, the push token, resubscribing, upgrading. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Rule
    public final AppHost mHost = new AppHost();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DbManager mDb = DbManager.getInstance();

    /** The topics of the requests handed to MqttService since the last call. */
    private List<String> published() {
        List<String> topics = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // stops at null.
        for (Intent service; (service = shadowOf(mApp).getNextStartedService()) != null; )
            topics.add(service.getStringExtra("topic"));
        return topics;
    }

    @Test
    public void withoutCredentialsTheUserIsLoggedOutAndSentToLogin() {
        MainActivityTest.login();
        mDb.insertUser(new User("ann", "Ann", 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty token leaves no credentials: initMqttClient returns null instead of a client
        // and triggers the logout. Idling the main looper lets the logout's posted work finish.
        MyUserManager.getInstance().setToken("");
        assertNull(MqttJobPublisher.initMqttClient(null));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MyUserManager.getInstance().isLoggedIn());
        // Logging out also deletes the stored users.
        assertNull(mDb.getUser("ann"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewPushTokenIsSentToTheServer() {
        MainActivityTest.login();
        // Drains what login left, so the next started service is the one for the token.
        published();
        new MyFirebaseMessagingService().onNewToken("push-1");
        Intent publish = shadowOf(mApp).getNextStartedService();
        assertEquals("b/m/v1/messages_set_device_token", publish.getStringExtra("topic"));
        assertTrue(new String(publish.getByteArrayExtra("payload")).contains("push-1"));
    }

    @Test
    public void aResubscribePushLoadsTheDataAgain() {
        mHost.login("olga", "olga-pw");
        // A list that fills with the intents AppHost records for MY_PINBOARDS_INTENT, used below
        // to wait for the reload.
        List<Intent> pinboards = mHost.record("MY_PINBOARDS_INTENT");
        MyMessageManager.getInstance().handleMessage(null, MyUserManager.getInstance().getMyUserReceiveTopic(),
                "{\"u\":\"/server\",\"m\":{\"ty\":\"u_z\",\"s\":0,\"d\":-1}}");
        // Right after the push alice is not stored yet, so the reload completes asynchronously.
        assertNull(mDb.getUser("alice"));
        mHost.await(() -> !pinboards.isEmpty() && mDb.getUser("alice") != null);
        // The reload also brings back the opinion c/o1.
        assertEquals("Friday lunch?", mDb.getOpinionWithTopic("c/o1").getTitle());
    }

    @Test
    public void anUpgradeFromAnOldVersionFetchesUsersGroupsAndTagsAgain() {
        MainActivityTest.login();
        // Stores an older version number, 18, under ul_lv before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("ul_lv", 18).commit();
        published();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Showing the main screen with that value requests users, groups, peer groups and all
        // tags.
        assertTrue(published().containsAll(Arrays.asList("b/m/v1/user_get", "b/m/v1/group_get", "b/m/v1/group_get_peer",
                "b/m/v1/tag_request_all")));
        // After the upgrade the stored value is rewritten to 90.
        assertEquals(90, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("ul_lv", 0));
    }
}
