/*
 * Tests work that runs outside the screens' requests. It covers scheduled jobs, run the way the
 * job library runs a due request, the replay of packets stored in the client's persistence before
 * it connects, and the resending of pending messages. Most tests first call loginAndMissAMessage,
 * which logs in, disconnects, cancels every job and has a second MQTT client write into the user's
 * chat. That text can then only arrive through whatever the test triggers next. run executes a
 * scheduled request synchronously, and newestText checks that the missed text was stored.
 */
package team.uplink.app.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.firebase.messaging.RemoteMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.MqttPersistentData;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import team.uplink.app.AppHost;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.impl.fixes.MqttDefaultFilePersistence;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.mqtt.service.MyFirebaseMessagingService;

/**
 * Syncing outside the screens' requests: the jobs, each run as the job library runs a due request
 * (made by its creator from the tag) after a login whose connection was dropped while Rita wrote to
 * the user's chat from her phone; the connection's replay of what was stored, and resending.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Rule
    public final AppHost mHost = new AppHost();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Returns the text that waits for the user in the persistent session, in the chat "c/h" + user. */
    private String loginAndMissAMessage(String user) throws Exception {
        // The password comes from the user id by replacing ".b", so "nick.b" logs in with
        // "nick-pw".
        mHost.login(user, user.replace(".b", "-pw"));
        MqttServiceDelegate.disconnect(mApp);
        // Waits until the connection is really down, so the message written next goes to the
        // server session and not to the live client.
        mHost.await(() -> !MyUserManager.getInstance().isConnected());
        // Removes the jobs that login scheduled, so each test sees only the requests its own
        // trigger creates.
        JobManager.instance().cancelAll();
        return ritaWrites(user, "Call me, " + user);
    }

    /** Rita writes the text to the user's chat "c/h" + user from her phone. */
    private static String ritaWrites(String user, String text) throws Exception {
        // A second client with in-memory persistence plays the other user's phone and leaves
        // nothing in the app's store.
        MqttClient rita = new MqttClient("ssl://demo.acme.example:8883", "rita-phone", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("rita.b");
        options.setPassword("rita-pw".toCharArray());
        rita.connect(options);
        CountDownLatch echo = new CountDownLatch(1);
        // The client subscribes to the chat topic before publishing so that the server's echo on
        // "c/h" + user shows the message was accepted.
        rita.subscribe("c/h" + user, 1, (topic, message) -> echo.countDown());
        rita.publish("t/m/v1/message/c/h" + user, ("{\"ty\":\"t\",\"x\":\"" + text + "\",\"e\":\"-1\"}").getBytes(), 1, false);
        // Fails the test if the echo does not come within 20 seconds; the client is disconnected
        // only after that.
        assertTrue(echo.await(20, TimeUnit.SECONDS));
        rita.disconnect();
        rita.close();
        return text;
    }

    private static Set<String> scheduledTags() {
        // Returned as a set, so several requests with the same tag count once.
        return JobManager.instance().getAllJobRequests().stream().map(JobRequest::getTag).collect(Collectors.toSet());
    }

    private Job.Result run(String tag) {
        // Takes the first request for the tag and throws if none is scheduled.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        // Executes the request in the calling thread and returns its result, without waiting for
        // the real scheduler.
        return new JobProxy.Common(mApp, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
    }

    private String newestText(String topic) {
        // The first entry of the topic's messages is taken as the newest one.
        return DbManager.getInstance().getMessagesFromTopic(topic, 0).get(0).getText();
    }

    @Test
    public void afterABootTheSyncJobFetchesWhatCameMeanwhile() throws Exception {
        String text = loginAndMissAMessage("nick.b");
        // A boot broadcast schedules the sync, daily and periodic jobs and sets an alarm.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of(MqttSyncJob.TAG, MqttDailyJob.TAG, MqttPeriodicJob.TAG), scheduledTags());
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent targets OfficeNotificationReceiver, checked through the saved
        // intent's component.
        assertEquals(OfficeNotificationReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());

        assertEquals(Job.Result.SUCCESS, run(MqttSyncJob.TAG));
        assertEquals(text, newestText("c/hnick.b"));
    }

    @Test
    public void thePeriodicJobScheduledAtLoginFetchesWhatCameMeanwhile() throws Exception {
        String text = loginAndMissAMessage("olga.b");
        // Setting the logged-in flag schedules only the daily and periodic jobs, not the sync job.
        MyUserManager.getInstance().setLoggedIn(true);
        assertEquals(Set.of(MqttDailyJob.TAG, MqttPeriodicJob.TAG), scheduledTags());
        run(MqttPeriodicJob.TAG);
        assertEquals(text, newestText("c/holga.b"));
    }

    @Test
    public void theDailyJobReloadsTheBasicData() throws Exception {
        loginAndMissAMessage("pete.b");
        // The user is deleted so that only the daily run can bring the row back from the server.
        DbManager.getInstance().deleteUser("alice");
        MyUserManager.getInstance().setLoggedIn(true);
        run(MqttDailyJob.TAG);
        assertEquals("Alice Adams", DbManager.getInstance().getUser("alice").getName());
    }

    @Test
    public void aRunWhoseClientCannotBeMadeEndsAndFreesTheMutex() throws Exception {
        MyUserManager.getInstance().setUserId("uwe.b");
        MyUserManager.getInstance().setToken("uwe-pw");
        // a company typed with a space makes no broker address
        MyCompanyManager.getInstance().setName("demo corp");
        MyUserManager.getInstance().setLoggedIn(true);
        // Nothing else schedules the sync job in this test, so it is scheduled explicitly for run
        // to find.
        MqttSyncJob.scheduleJob();
        for (String tag : new String[] {MqttPeriodicJob.TAG, MqttSyncJob.TAG, MqttDailyJob.TAG}) {
            // Each run goes on another thread with a 20 second limit, so a run that hangs fails
            // the test instead of blocking it; after each run the mutex flag must be clear.
            CompletableFuture.supplyAsync(() -> run(tag)).get(20, TimeUnit.SECONDS);
            assertFalse(ConnectMutexChecker.sRunning.get());
        }
    }

    @Test
    public void aRunCanceledWhileConnectingLeavesNoConnectionBehind() throws Exception {
        String text = loginAndMissAMessage("abel.b");
        MyUserManager.getInstance().setLoggedIn(true);
        MqttSyncJob.scheduleJob();
        for (String tag : new String[] {MqttPeriodicJob.TAG, MqttSyncJob.TAG}) {
            // Runs in the background so that this thread can watch for the moment the job has made
            // its client.
            CompletableFuture<Job.Result> result = CompletableFuture.supplyAsync(() -> run(tag));
            // canceled as soon as the run has made its client, i.e. while it connects; the job manager
            // still holds finished runs of earlier tests
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            Job job = null;
            // Busy-polls until an unfinished job of the tag has a non-null mqttClient field, which
            // is read by reflection.
            while (job == null || ReflectionHelpers.getField(job, "mqttClient") == null) {
                assertTrue("timed out", System.nanoTime() < end);
                job = JobManager.instance().getAllJobsForTag(tag).stream().filter(j -> !j.isFinished()).findFirst().orElse(null);
            }
            job.cancel();
            // Waits for the canceled run to return before writing again.
            result.get(20, TimeUnit.SECONDS);
            String later = ritaWrites("abel.b", "Later, " + tag);
            // The pause gives a connection left open time to receive the later text, which would
            // then wrongly become the newest message.
            Thread.sleep(1000);
            // what came during the run is in, what came after it waits for the next connection
            assertEquals(text, newestText("c/habel.b"));
            // The later text becomes the expected one for the next tag, whose run connects and
            // must fetch it.
            text = later;
        }
    }

    @Test
    public void aPushInTheBackgroundRunsTheMessageJobAndNothingInTheForeground() throws Exception {
        String text = loginAndMissAMessage("quinn.b");
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        // With no activity shown, a data push schedules the message job, with its "ty" copied into
        // the extras, plus the sync job.
        fcm.onMessageReceived(new RemoteMessage.Builder("server").addData("ty", "t").build());
        assertEquals(Set.of(MqttSyncJob.TAG, MqttDefaultMessageJob.TAG), scheduledTags());
        assertEquals("t", JobManager.instance().getAllJobRequestsForTag(MqttDefaultMessageJob.TAG).iterator().next()
                .getExtras().getString("ty", null));

        assertEquals(Job.Result.SUCCESS, run(MqttDefaultMessageJob.TAG));
        assertEquals(text, newestText("c/hquinn.b"));

        JobManager.instance().cancelAll();
        // Starting an activity brings the app to the foreground, and the same push then schedules
        // nothing.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        fcm.onMessageReceived(new RemoteMessage.Builder("server").addData("ty", "t").build());
        assertTrue(scheduledTags().isEmpty());
    }

    /** Logs uwe.b in without connecting and opens the store his client's restore reads. */
    private MqttDefaultFilePersistence storeOfUwe() throws Exception {
        MyUserManager user = MyUserManager.getInstance();
        user.setUserId("uwe.b");
        // The company name has to be set before the client id is read and before the service
        // starts.
        MyCompanyManager.getInstance().setName("demo");
        user.setToken("uwe-pw");
        MqttDefaultFilePersistence store = new MqttDefaultFilePersistence(mApp.getDir("MqttConnection", Context.MODE_PRIVATE).getPath());
        // Opens the store under the user's client id and broker URI.
        store.open(user.getClientId(), "ssl://demo.acme.example:8883");
        return store;
    }

    @Test
    public void storedInboundMessagesAreReplayedBeforeConnecting() throws Exception {
        MqttDefaultFilePersistence store = storeOfUwe();
        // A full chat envelope with message id "9001", so after replay the message can be looked
        // up under that id.
        store.put("r-1", new MqttPublish("c/h7", new MqttMessage(("{\"t\":5,\"c\":\"rita-phone\",\"u\":\"rita.b\",\"b\":\"Rita\","
                + "\"i\":\"9001\",\"m\":{\"ty\":\"t\",\"x\":\"Missed you\"}}").getBytes())));
        // Replaying this news delete on the user topic leads to a news fetch, whose broadcast the
        // test waits for before finding "c/n1" stored with its title.
        store.put("r-2", new MqttPublish(MyUserManager.getInstance().getMyUserReceiveTopic(), new MqttMessage(
                "{\"u\":\"/server\",\"m\":{\"ty\":\"n_d\",\"s\":0,\"p\":\"c/n1\"}}".getBytes())));
        // The store is closed before the service starts, so its client can open the same files.
        store.close();

        List<Intent> news = mHost.record("GET_NEWS_INTENT");
        MqttServiceDelegate.startService(mApp);
        mHost.await(() -> !news.isEmpty());
        assertEquals("Missed you", DbManager.getInstance().getMessage("9001").getText());
        assertEquals("Welcome", DbManager.getInstance().getNewsWithTopic("c/n1").getTitle());
    }

    @Test
    public void anUnreadableStoredMessageIsDroppedAndTheOthersReplayed() throws Exception {
        MqttDefaultFilePersistence store = storeOfUwe();
        // a packet of the reserved type 0
        store.put("r-1", new MqttPersistentData("r-1", new byte[] {0, 0}, 0, 2, null, 0, 0));
        // A readable chat packet stored after the broken one, which must still be replayed.
        store.put("r-2", new MqttPublish("c/h7", new MqttMessage(("{\"t\":5,\"c\":\"rita-phone\",\"u\":\"rita.b\",\"b\":\"Rita\","
                + "\"i\":\"9002\",\"m\":{\"ty\":\"t\",\"x\":\"Still here\"}}").getBytes())));
        store.close();

        MqttServiceDelegate.startService(mApp);
        // Reaching a connected state shows that the broken packet did not stop the start.
        mHost.await(() -> MyUserManager.getInstance().isConnected());
        assertEquals("Still here", DbManager.getInstance().getMessage("9002").getText());
    }

    @Test
    public void pendingTextsAreSentAgainOnConnectingAndMediaNeverUploadedFails() {
        mHost.login("vera.b", "vera-pw");
        MqttServiceDelegate.disconnect(mApp);
        mHost.await(() -> !MyUserManager.getInstance().isConnected());
        // Created while disconnected, so the text stays a pending local row.
        String localId = CommMessageHelper.createNewTextMessage("Back online", "c/g1").getId();
        // The image is pending but its media was never uploaded, so on reconnecting it cannot be
        // sent.
        MediaMessage image = new MediaMessage(MessageType.IMAGE, "-1", "c", "vera.b", "Vera", "c/g1",
                7, null, null, null, MediaDownloadStatus.NOT_UPLOADED, "a.jpg", MessageStatus.PENDING, 7, null);
        String imageId = DbManager.getInstance().insertMessage(image);

        // Starting the service reconnects, and connecting resends the pending messages.
        MqttServiceDelegate.startService(mApp);
        // the server's copy takes the local row's place: the row goes, then the copy comes
        mHost.await(() -> DbManager.getInstance().getMessage(localId) == null
                && "Back online".equals(DbManager.getInstance().getMessagesFromTopic("c/g1", 0).get(0).getText()));
        // Instead of being resent, the image is marked as a failed transmission.
        assertEquals(MediaDownloadStatus.TRANSMISSION_FAILED, ((MediaMessage) DbManager.getInstance().getMessage(imageId)).getDownloadStatus());
    }
}
