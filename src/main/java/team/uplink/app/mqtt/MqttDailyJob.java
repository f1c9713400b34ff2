/*
 * Runs a once-a-day background MQTT sync. schedule() registers the daily window. On each run,
 * onRunDailyJob takes the shared ConnectMutexChecker flag, starts a worker thread and waits on a
 * latch. The worker builds a client with initMqttClient and connects with connectToBroker. For a
 * logged-in user it then sends the first request of a chain. Each reply reaches messageArrived,
 * which answers it with the next request, so the whole chain has to fit inside the worker's sleep.
 * Afterwards the finally block disconnects, clears the updating flag and releases the mutex.
 * mqttClient is shared by the worker, the callbacks and the cleanup.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.util.OpinionUtils;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Opening the Broker connection job ...
 */

public final class MqttDailyJob extends DailyJob
        implements IMqttCallback {

    /**
     * Tag the requests are scheduled under; MqttJobCreator maps it back to this class.
     */
    public static final String TAG = "MqttDailyJob";

    /**
     * Created by the first initMqttClient call on this object and reused by later client builds,
     * including the rebuild inside connectToBroker.
     */
    private MqttFilePersistence usePersistence = null;
    /**
     * Set by initMqttClient, used by messageArrived to send follow-up requests, and nulled by
     * disconnectFromBroker and by the failure paths.
     */
    private IMqttClient mqttClient = null;
    /**
     * Made new for each run with a count of 1; the worker counts it down once and onRunDailyJob
     * waits on it.
     */
    private CountDownLatch countDownLatch;


    public static void schedule() {

        // DailyJob window values are times of day measured from midnight, so the job may start
        // between 1:00 and 12:00 each day. It needs a connected network, which the library
        // enforces, and setUpdateCurrent replaces a pending request with the same tag.
        DailyJob.schedule(new JobRequest.Builder(MqttDailyJob.TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setRequirementsEnforced(true)
                        .setUpdateCurrent(true),
                TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(12));
    }


    @Override
    protected DailyJob.DailyJobResult onRunDailyJob(Params params) {

        // By precedence this reads (not canceled and this run wins the false-to-true swap of
        // sRunning) or isRuntimeExpired(). An expired runtime therefore lets the run go ahead even
        // when it is canceled or another job holds the flag. When the flag is held and not
        // expired, no work runs and SUCCESS is still returned.
        if ((!isCanceled() &&
                ConnectMutexChecker.sRunning.compareAndSet(false, true)) ||
                ConnectMutexChecker.isRuntimeExpired()) {

            ConnectMutexChecker.setRunTimestamp();

            try {
                //等待线程结束
                countDownLatch = new CountDownLatch(1);
                // The work runs on its own thread while this one blocks on the latch.
                Thread jobThread = new Thread() {

                    @Override
                    public void run() {
                        // Sync only runs while the app is in the background; in the foreground the
                        // worker goes straight to the countdown.
                        if (MyApplication.isInForeground() == false) {
                            if (initMqttClient()) {
                                // connectToBroker has to run before the isConnected check. It
                                // returns true without connecting when the user id or token is
                                // empty, so the null and isConnected checks are what reject that
                                // case.
                                if (connectToBroker() && ConnectionDetector.isConnected() &&
                                        mqttClient != null && mqttClient.isConnected()) {

                                    // Recorded as soon as the connection is up, before any reply
                                    // has arrived.
                                    ConnectMutexChecker.setLastSyncTimestamp();

                                    if (MyUserManager.getInstance().isLoggedIn()) {
                                        MyUserManager.getInstance().setCurrentlyUpdatingInfo(true);
                                        // getAllTags is the first link of the chain. Its ALL_TAGS
                                        // reply makes messageArrived ask for the next data, and so
                                        // on down the switch.
                                        MyMessageManager.getInstance().getAllTags(mqttClient);
                                        // Keeps the connection open for four seconds so the reply
                                        // chain in messageArrived can proceed. Once the latch
                                        // opens, the finally block disconnects, and any step not
                                        // finished by then is not continued in this run.
                                        SystemClock.sleep(4000);
                                    }
                                }
                            }
                        }

                        // Must be reached on every path, or await() below never returns.
                        countDownLatch.countDown();
                    }
                };

                jobThread.start();
                try {
                    // An interrupt ends the wait and falls through to the cleanup.
                    countDownLatch.await();
                } catch (InterruptedException ie) {

                }

            } finally {
                // Also runs if starting the thread throws; disconnectFromBroker nulls mqttClient
                // so the next run builds a new client.
                disconnectFromBroker();
                MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                // Released only now that the worker is done.
                ConnectMutexChecker.sRunning.compareAndSet(true, false);
            }


        }


        // Returned whether or not any work ran, so the library keeps the daily schedule going.
        return DailyJobResult.SUCCESS;
    }

    /**
     * Resets the updating flag and LoginHelper. A worker already started runs to its end, and
     * onRunDailyJob waits for it before it disconnects and releases the mutex.
     */
    @Override
    protected void onCancel() {
        super.onCancel();

        MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);

        LoginHelper.reset();
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {

        try {
            // Decoded with the platform default charset.
            String payload = new String(message.getPayload());

            // Every message goes to the manager first. The switch below only adds a follow-up
            // request for messages on the user topic that isFromMinion accepts.
            MyMessageManager.getInstance().handleMessage(
                    mqttClient, topic, payload);

            if(MyMessageManager.isUserTopic(topic) && MyMessageManager.isFromMinion(payload)) {

                //request all relevant info from server
                MessageType messageType = MyMessageManager.getMessageType(payload);
                // Each reply type requests the next step. ALL_TAGS asks for the user's tags,
                // MY_TAGS for users, and USERS for the current user's profile. USER_PROFILE asks
                // for groups, admin peer groups, news, opinions, pinboards and the broker secret,
                // and GET_NEWS asks for likes. Other types add nothing.
                switch (messageType) {

                    case MY_TAGS:
                        MyMessageManager.getInstance().getUsers(mqttClient, null);
                        break;

                    case ALL_TAGS:
                        LoginHelper.getInstance().setTagsLoaded();
                        MyMessageManager.getInstance().getMyTags(mqttClient);
                        break;

                    case USERS:
                        LoginHelper.getInstance().setUsersLoaded();
                        MyMessageManager.getInstance().getUserProfile(mqttClient, MyUserManager.getInstance().getUserId());
                        break;

                    case USER_PROFILE:
                        MyMessageManager.getInstance().getMyGroups(mqttClient);
                        MyMessageManager.getInstance().getMyAdminPeerGroups(mqttClient);
                        NewsManager.getNews(mqttClient, 4102358400000000L, null);
                        MyMessageManager.getInstance().getOpinions(mqttClient, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP, null);
                        MyMessageManager.getInstance().getMyPinboards(mqttClient);
                        MyMessageManager.getInstance().getBrokerSecret(mqttClient);
                        break;

                    case GET_NEWS:
                        NewsManager.getLikes(mqttClient);
                        break;
                }
            }

        } catch (MqttException e) {
            // An error on one message is printed and dropped, which ends the chain at that step
            // for this run.
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Delivery tokens of published messages are passed to ChatMessageManager.
        ChatMessageManager.deliveryComplete(token);
    }

    /**
     * Builds a new client for the current client id on every call and registers this job as its
     * callback. It returns false only when creation throws. With no stored credentials it marks
     * the user logged out and still returns true, leaving mqttClient as it was, so the worker then
     * depends on connectToBroker and its null checks.
     */
    private boolean initMqttClient() {

        if (MyUserManager.getInstance().doCredentialsExist()) {

            try {

                if (usePersistence == null) {
                    //ONLY SET PERSISTENCE IF NO PERSISTENCE EXISTING
                    File f = MyApplication.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
                    if (f != null) {
                        usePersistence = new MqttFilePersistence(f.getAbsolutePath());
                    }
                }

                PahoMqttClientFactory mqttClientFactory = new PahoMqttClientFactory();
                // Host comes from the company manager, the port is a fixed constant and the client
                // id comes from the user manager.
                mqttClient = mqttClientFactory.create(MyCompanyManager.getInstance().getBrokerHostName(), CompanySettings.BROKER_PORT_NUMBER,
                        MyUserManager.getInstance().getClientId(), usePersistence);

                if (mqttClient != null) {
                    mqttClient.setCallback(this);
                }

            } catch (MqttException | RuntimeException e) {
                // Cleared so the worker's null checks skip the connect.
                mqttClient = null;
                return false;
            }
        } else {

            MyUserManager.getInstance().setLoggedIn(false);
        }

        return true;
    }

    /**
     * Returns true without connecting when the user id or token is null or empty. Otherwise it
     * rebuilds the client if its id no longer matches the user's, connects with the user's
     * credentials, and returns true only if connect returned without throwing.
     */
    private boolean connectToBroker() {

        if (MyUserManager.getInstance().getUserId() != null &&
                MyUserManager.getInstance().getUserId().length() > 0 &&
                MyUserManager.getInstance().getToken() != null &&
                MyUserManager.getInstance().getToken().length() > 0) {

            boolean connected = false;

            try {
                IMqttConnectOptions options = new MqttConnectOptions();

                // Keep-alive of 60 seconds.
                options.setKeepAliveInterval(60);

                //Is there an existing connection?
                if (mqttClient != null) {
                    // A client built for a different client id would connect under the wrong
                    // identity, so it is closed and rebuilt. The worker has just built it with the
                    // current id, so this branch is taken only if that id changed in between.
                    if (!mqttClient.getClientId().equals(MyUserManager.getInstance().getClientId())) {

                        //not same user id, therefore disconnect and reconnect.
                        try {
                            if (mqttClient != null) {
                                if (mqttClient.isConnected()) {
                                    mqttClient.disconnect();
                                }
                            }
                        } catch (MqttPersistenceException pe) {

                        } catch (MqttException me) {

                        } finally {
                            mqttClient = null;
                        }

                        // If this rebuild fails, mqttClient stays null, nothing connects and the
                        // method returns false.
                        initMqttClient(); //create with new client ID based on current login
                    }
                    //else use existing connection
                }

                if (mqttClient != null) {
                    // With clean session off, the broker keeps this client id's subscriptions and
                    // queued messages between connections (MQTT persistent session).
                    options.setCleanSession(false);
                    options.setUserName(MyUserManager.getInstance().getUserId());
                    // The user id is the MQTT user name and the token is the password.
                    options.setPassword(MyUserManager.getInstance().getToken().toCharArray());

                    mqttClient.connect(options);
                    connected = true;
                }

            } catch (MqttException | RuntimeException e) {
                connected = false;
            }

            return connected;
        } else {

            return true;
        }
    }

    /**
     * Disconnect errors are swallowed, and the finally block always nulls mqttClient so the next
     * build starts fresh.
     */
    private void disconnectFromBroker() {
        Log.i("mqtt", "disconnectFromBroker");

        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
            }
        } catch (MqttPersistenceException pe) {

        } catch (MqttException me) {

        } finally {
            mqttClient = null;
        }
    }

}
