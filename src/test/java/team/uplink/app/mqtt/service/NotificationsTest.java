/*
 * Drives the app's notification paths and reads back what the Robolectric NotificationManager
 * shadow recorded. All tests share mNotifications and its shadow mShown. Each id there holds at
 * most one notification, and chat notifications use the topic's hashCode as their id. The helpers
 * push and chat feed JSON into MyMessageManager.handleMessage as if it had arrived over MQTT.
 * tapOn builds the intent a notification sends to NotificationReplyService. summary and shown turn
 * one notification into a single string so each case needs one assert. officeAllDay writes the
 * office-time preferences that OfficeNotificationReceiver and the background default-message job
 * consult.
 */
package team.uplink.app.mqtt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.RemoteInput;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.mqtt.MqttDefaultMessageJob;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;

/**
 * The notifications: a chat notification's reply and tap while the app is in the background, those
 * of news and opinions, the default message of a push, and the summary at the start of office
 * hours, counted as the app counts what comes in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Rule whose login and await the reply test uses; await takes a condition that other threads
     * are expected to make true.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Shadow that records notifications by id: getNotification returns null for an id that was
     * never posted or has been cancelled.
     */
    private final ShadowNotificationManager mShown = shadowOf(mNotifications);

    /**
     * Posts a bare notification on the chat channel under id. This lets a test check whether the
     * code under test cancels it, without first running that code's own posting.
     */
    private void notify(int id) {
        mNotifications.notify(id, new Notification.Builder(mApp, "uplink_chat_messages_id").build());
    }

    /**
     * Builds the tap intent for NotificationReplyService with the topic and the group type's int
     * value, under the extra keys the chat-notification test reads from the app's own
     * notification.
     */
    private static Intent tapOn(String topic, int groupType) {
        return new Intent(RuntimeEnvironment.getApplication(), NotificationReplyService.class)
                .putExtra("not_reply_topic", topic).putExtra("not_reply_grouptype", groupType);
    }

    @Test
    public void aReplyWithNoScreenShownIsSentOnItsOwnConnectionAndMarksTheChatRead() {
        mHost.login("walt.b", "walt-pw");
        // the last screen leaving the foreground takes the service's connection down
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // Waits until the shared connection is down, so the reply below cannot reuse it.
        mHost.await(() -> !MyUserManager.getInstance().isConnected());
        String topic = "c/hwalt.b";
        // An unread count of 2 and a shown notification give the reply something to reset and to
        // cancel.
        NotificationsManager.getInstance().setGroupNotification(topic, 2);
        notify(topic.hashCode());

        // The typed text is attached as RemoteInput results under not_reply_msg, the key of the
        // notification's reply action, the way the system hands an inline reply to the service.
        Intent reply = tapOn(topic, GroupType.USER.getValue());
        Bundle input = new Bundle();
        input.putCharSequence("not_reply_msg", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("not_reply_msg").build()}, reply, input);
        // handleIntent runs the IntentService's work on this thread, so the asserts right after it
        // see the count reset and the notification gone.
        Robolectric.buildIntentService(NotificationReplyService.class, reply).create().handleIntent();
        assertEquals(0, NotificationsManager.getInstance().getGroupNotificationCount(topic));
        assertNull(mShown.getNotification(topic.hashCode()));

        // the reply's own connection (Paho's receiving thread) ends after the delivery
        String receiver = "MQTT Rec: " + MyUserManager.getInstance().getClientId();
        // Polls until no live thread carries that name, showing the reply's connection was closed.
        mHost.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(receiver)));
        // the server's copy replaces the local one, on the reply's connection or the next screen's
        MqttServiceDelegate.startService(mApp);
        // Polls until the first stored message on the topic turns DELIVERED, then checks that its
        // text is still the reply's.
        mHost.await(() -> DbManager.getInstance().getMessagesFromTopic(topic, 0).get(0).getStatus() == MessageStatus.DELIVERED);
        assertEquals("On my way", DbManager.getInstance().getMessagesFromTopic(topic, 0).get(0).getText());
    }

    @Test
    public void aTapOpensAChatOrOnlyClearsItsNotification() {
        // An unrelated notification under id 1: its removal shows that a tag-chat tap clears more
        // than the tapped topic's notification.
        notify(1);
        notify("c/g5".hashCode());
        // A tag group's tap starts TagGroupMessagingActivity for the topic. Starting an activity
        // from a service context requires FLAG_ACTIVITY_NEW_TASK, which the next assert checks.
        Robolectric.buildIntentService(NotificationReplyService.class, tapOn("c/g5", GroupType.TAG.getValue())).create().handleIntent();
        Intent chat = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TagGroupMessagingActivity.class.getName() + " c/g5", chat.getComponent().getClassName() + " " + chat.getStringExtra("topic"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(mShown.getNotification(1));

        notify("c/o5".hashCode());
        // An opinion topic's tap only cancels its notification, and getNextStartedActivity returns
        // null because no screen was started.
        Robolectric.buildIntentService(NotificationReplyService.class, tapOn("c/o5", GroupType.OPINION.getValue())).create().handleIntent();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertNull(mShown.getNotification("c/o5".hashCode()));
    }

    @Test
    public void aChatMessageNoScreenTakesBecomesItsGroupsNotificationToTapOrAnswer() {
        // A user id other than the sender bob's, so the message below is someone else's.
        MyUserManager.getInstance().setUserId("ann");
        // The stored group supplies the title Drivers that the notification shows.
        DbManager.getInstance().insertGroup(MainActivityTest.group("c/g6", "Drivers", GroupType.TAG, "boss"));
        chat("c/g6", "61");
        // Handling posts work to the main looper; idling it runs that work before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = mShown.getNotification("c/g6".hashCode());
        assertEquals("Drivers", shadowOf(notification).getContentTitle());
        // The saved intent of the content PendingIntent shows what a tap starts:
        // NotificationReplyService with topic c/g6 and group type 0, which this test expects for
        // GroupType.TAG.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationReplyService.class.getName() + " c/g6 0", tap.getComponent().getClassName() + " "
                + tap.getStringExtra("not_reply_topic") + " " + tap.getIntExtra("not_reply_grouptype", -1));
        // The first action carries a RemoteInput keyed not_reply_msg, the same key the reply test
        // fills and NotificationReplyService reads.
        assertEquals("not_reply_msg", notification.actions[0].getRemoteInputs()[0].getResultKey());
    }

    private String summary() {
        // Cancelling everything first means a null result shows this broadcast posted nothing, not
        // that an earlier notification was gone.
        mNotifications.cancelAll();
        // The explicit intent reaches OfficeNotificationReceiver directly, as at the start of
        // office hours.
        mApp.sendBroadcast(new Intent(mApp, OfficeNotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = mShown.getNotification(0);
        return notification == null ? null : notification.getChannelId() + ": " + shadowOf(notification).getContentText();
    }

    private void push(String body) {
        // Wraps body as the m field of a message with u set to /server, delivered on the user's
        // own receive topic. The main looper is then idled so the work it posts runs.
        MyMessageManager.getInstance().handleMessage(null, MyUserManager.getInstance().getMyUserReceiveTopic(), "{\"u\":\"/server\",\"m\":" + body + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chat(String topic, String id) {
        // A text message "Hi" from user bob on the chat topic itself, with the given id in i.
        // Unlike push it does not idle the main looper, so callers do that when they need it.
        MyMessageManager.getInstance().handleMessage(null, topic, "{\"t\":1,\"c\":\"bob-phone\",\"u\":\"bob\",\"b\":\"Bob\","
                + "\"i\":\"" + id + "\",\"m\":{\"ty\":\"t\",\"x\":\"Hi\"}}");
    }

    @Test
    public void theOfficeStartSumsUpWhatCameInMeanwhile() {
        MyUserManager.getInstance().setUserId("ann");
        DbManager db = DbManager.getInstance();
        // One user chat, plus an admin peer group whose detail topic c/g79/bob makes a message
        // there count as a chat message too.
        db.insertGroup(MainActivityTest.group("c/h5", "Team", GroupType.USER, "bob"));
        db.insertAdminPeerGroup(new PeerGroup("c/g79", "c/g79", "Peers", "ann", GroupType.PEER, null, 0, null));
        db.insertAdminPeerGroupDetail("c/g79", new AdminPeerGroupDetail("c/g79/bob", "bob"));
        chat("c/h5", "501");
        chat("c/g79/bob", "502");
        push("{\"ty\":\"d_n\",\"p\":\"c/n5\",\"t\":\"Canteen\",\"y\":5}");

        officeAllDay();
        // Office hours cover every moment, so the broadcast posts a summary counting the two chats
        // and the one news item.
        assertEquals("uplink_chat_messages_id: 2 chat messages, 1 news received", summary());

        // With c/h5's count set to 100 the chat total goes past what the text shows and is written
        // as 99+.
        NotificationsManager.getInstance().setGroupNotification("c/h5", 100);
        assertEquals("uplink_chat_messages_id: 99+ chat messages, 1 news received", summary());

        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(R.string.pref_office_time), false).commit();
        // With office time switched off the same broadcast posts nothing.
        assertNull(summary());
    }

    private void officeAllDay() {
        // Office time from 00:00 to 24:00 on all seven weekdays, so whenever the test runs counts
        // as office time. commit writes synchronously, so the next read sees it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.pref_office_time), true)
                .putString(mApp.getString(R.string.pref_office_time_from), "00:00")
                .putString(mApp.getString(R.string.pref_office_time_to), "24:00")
                .putStringSet(mApp.getString(R.string.pref_office_time_weekdays), Set.of("Monday", "Tuesday", "Wednesday",
                        "Thursday", "Friday", "Saturday", "Sunday")).commit();
    }

    private String shown(int id) {
        // Returns "channel: title, text > class the tap starts", or null when nothing is shown
        // under id. A missing text prints as null.
        Notification notification = mShown.getNotification(id);
        return notification == null ? null : notification.getChannelId() + ": " + shadowOf(notification).getContentTitle() + ", "
                + shadowOf(notification).getContentText() + " > " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void aNewsItemOrOpinionNoScreenTakesIsNotifiedUnlessSwitchedOff() {
        MyUserManager.getInstance().setUserId("ann");
        push("{\"ty\":\"d_np\",\"p\":\"c/n6\",\"t\":\"Menu\",\"y\":5}");
        push("{\"ty\":\"d_o\",\"p\":\"c/o6\",\"t\":\"Team event?\",\"q\":\"y\",\"o\":[],\"y\":5}");
        // The news notification opens PdfNewsActivity with its topic c/n6, while the opinion
        // notification opens MainActivity; both have a title and no text.
        assertEquals("uplink_news_id: Menu, null > " + PdfNewsActivity.class.getName(), shown(NotificationsManager.NEWS_INDEX));
        assertEquals("c/n6", shadowOf(mShown.getNotification(NotificationsManager.NEWS_INDEX).contentIntent).getSavedIntent().getStringExtra("topic"));
        assertEquals("uplink_opinions_id: Team event?, null > " + MainActivity.class.getName(), shown(NotificationsManager.OPINIONS_INDEX));

        mNotifications.cancelAll();
        // News notifications set to Off suppress the next news item.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(mApp.getString(R.string.pref_notifications_news), "Off").commit();
        push("{\"ty\":\"d_n\",\"p\":\"c/n7\",\"t\":\"Parking\",\"y\":6}");
        assertNull(shown(NotificationsManager.NEWS_INDEX));
        // With the master notifications switch off the opinion is suppressed too.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(R.string.pref_notifications), false).commit();
        push("{\"ty\":\"d_o\",\"p\":\"c/o7\",\"t\":\"Pizza?\",\"q\":\"y\",\"o\":[],\"y\":6}");
        assertNull(shown(NotificationsManager.OPINIONS_INDEX));
    }

    private void pushInTheBackground(String type) {
        // An FCM data message with only ty set makes the service schedule an
        // MqttDefaultMessageJob. iterator().next() takes one scheduled request of that tag and
        // throws if none was scheduled.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("server").addData("ty", type).build());
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(MqttDefaultMessageJob.TAG).iterator().next();
        // Runs the job at once on this thread through JobProxy.Common instead of waiting for the
        // job scheduler.
        new JobProxy.Common(mApp, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
    }

    @Test
    public void aPushInTheBackgroundIsTheDefaultMessageInOfficeTimeOnly() {
        officeAllDay();
        pushInTheBackground("d_nl");
        // In office time a d_nl push shows the default message under id 10 on the news channel:
        // title Uplink, text "news received", and a tap opens MainActivity.
        assertEquals("uplink_news_id: Uplink, news received > " + MainActivity.class.getName(), shown(10));

        // An empty weekday set leaves no office time at all, so the next push shows nothing.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putStringSet(mApp.getString(R.string.pref_office_time_weekdays), Set.of()).commit();
        pushInTheBackground("t");
        assertNull(shown(10));
    }

    @Test
    public void aNoteCountsForThePinboardsAloneAfterARestart() {
        MyUserManager.getInstance().setUserId("ann");
        push("{\"ty\":\"p_n\",\"s\":0,\"d\":-1,\"u\":\"bob\",\"p\":\"b1\"}");
        // Clearing the singleton field makes getInstance build a new manager, so the counts
        // asserted below are the ones a fresh instance restores.
        ReflectionHelpers.setStaticField(NotificationsManager.class, "sNotificationsManager", null);
        NotificationsManager counts = NotificationsManager.getInstance();
        // Expected values: 0 for applications, 1 for pinboards, and 1 for the overview as well.
        assertEquals("0 1 1", counts.getNotificationsInt(NotificationsManager.APPLICATIONS_INDEX) + " "
                + counts.getNotificationsInt(NotificationsManager.PINBOARDS_INDEX) + " " + counts.getNotifications(NotificationsManager.OVERVIEW_INDEX));
    }
}
