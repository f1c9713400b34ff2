/*
 * Keeps a periodic MQTT connection, about every 20 minutes. schedule() registers the periodic
 * request. onRunJob takes the shared ConnectMutexChecker flag, starts a worker thread and waits on
 * a latch. The worker builds a client, connects and holds the connection for four seconds, and
 * during that time messageArrived hands incoming messages to MyMessageManager. No requests are
 * sent. Afterwards the finally block disconnects, releases the flag and turns the worker's success
 * flag into SUCCESS or RESCHEDULE. mqttClient is shared by the worker, the callbacks and the
 * cleanup.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.fixes.MqttDefaultFilePersistence;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;

/**
 * Opening the Broker connection job ...
 */

public final class MqttPeriodicJob extends Job
        implements IMqttCallback {

    public static final String TAG = "MqttPeriodicJob";

    /**
     * Created by the first client build on this object and reused by later builds.
     */
    private MqttDefaultFilePersistence usePersistence = null;
    private IMqttClient mqttClient = null;
    private CountDownLatch countDownLatch;


    public static void schedule() {

        // Runs once in every 20-minute interval, inside a 10-minute flex window at the end of the
        // interval. It needs a connected network, which the library enforces, and setUpdateCurrent
        // replaces an existing request for this tag.
        JobRequest jobRequest = new JobRequest.Builder(TAG)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .setPeriodic(TimeUnit.MINUTES.toMillis(20), TimeUnit.MINUTES.toMillis(10)) //10 minute flex
                .build();
        jobRequest.schedule();
    }


    @Override
    protected Result onRunJob(final Params params) {

        //success等于false，在Job还没执行完时就返回了
        final boolean[] success = {false};
        // The one-element array lets the anonymous worker thread write the outcome, because
        // captured locals must be effectively final. It starts false, so any path that never sets
        // it leads to RESCHEDULE.
        Result result = Result.SUCCESS;

        Log.i("MqttPeriodicJob", "alreadyRunning: " + ConnectMutexChecker.sRunning.get());

        Log.i("MqttPeriodicJob", "last running: " + ConnectMutexChecker.getLastRunTimestamp());

        // Goes ahead if this job wins the false-to-true swap of sRunning, or if isRuntimeExpired()
        // is true while another run holds the flag. Otherwise nothing runs and SUCCESS is
        // returned, so a skipped run is not retried.
        if (ConnectMutexChecker.sRunning.compareAndSet(false, true) || ConnectMutexChecker.isRuntimeExpired()) {

            ConnectMutexChecker.setRunTimestamp();

            try {

                // Canceled before the worker starts: counted as success, so the finally block
                // records a sync timestamp and returns SUCCESS without connecting.
                if (isCanceled()) {
                    success[0] = true;
                } else {

                    //等待线程结束
                    countDownLatch = new CountDownLatch(1);

                    Thread jobThread = new Thread() {

                        @Override
                        public void run() {

                            // The do/while(false) body runs exactly once.
                            do {
                                // A cancel seen inside the worker is also counted as success, not
                                // retried.
                                if (isCanceled()) {
                                    success[0] = true;
                                } else {


                                    if (MyApplication.isInForeground() == false) {
                                        if (initMqttClient()) {
                                            // connectToBroker returns true without connecting when
                                            // the user id or token is empty, so the null and
                                            // isConnected checks decide success.
                                            if (connectToBroker() && ConnectionDetector.isConnected() &&
                                                    mqttClient != null && mqttClient.isConnected()) {

                                                ConnectMutexChecker.setLastSyncTimestamp();
                                                success[0] = true;

                                                // Holds the connection for four seconds so queued
                                                // messages can arrive through messageArrived before
                                                // the cleanup disconnects.
                                                SystemClock.sleep(4000);
                                            }
                                        }
                                    }

                                }

                                // Must be reached on every normal path, or the await() below never
                                // returns.
                                countDownLatch.countDown();

                            } while (false);
                        }
                    };

                    jobThread.start();
                    try {
                        // An interrupt ends the wait and is ignored; the cleanup follows.
                        countDownLatch.await();
                    } catch (InterruptedException ie) {

                    }
                }

            } catch (Throwable e) {

            } finally {
                //do cleanup
                disconnectFromBroker();
                // Cleared only if it is still set, and before the result is chosen.
                ConnectMutexChecker.sRunning.compareAndSet(true, false);
                // Example: the app is in the foreground, so the worker never sets success and the
                // run returns RESCHEDULE. A run that connected stamps the sync time once in the
                // worker and again here.
                if (success[0] == false) {
                    result = Result.RESCHEDULE;
                } else {
                    ConnectMutexChecker.setLastSyncTimestamp();
                }
            }

        }

        return result;
    }

    /**
     * Only marks the run canceled. A worker already started runs to its end, and onRunJob waits for
     * it before it disconnects and releases the mutex, so no client outlives the run.
     */
    @Override
    protected void onCancel() {
        super.onCancel();
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {

        try {

            // Each payload is decoded with the platform default charset and handed to the manager;
            // errors are printed and dropped.
            MyMessageManager.getInstance().handleMessage(
                    mqttClient, topic, new String(message.getPayload()));

        } catch (MqttException e) {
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
     * Builds a new client for the current client id on each call and registers this job as its
     * callback. It returns false only if creation throws. Without stored credentials it marks the
     * user logged out and returns true, leaving mqttClient unchanged.
     */
    private boolean initMqttClient() {

        if (MyUserManager.getInstance().doCredentialsExist()) {

            try {

                if (usePersistence == null) {
                    //ONLY SET PERSISTENCE IF NO PERSISTENCE EXISTING
                    File f = MyApplication.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
                    if (f != null) {
                        // Uses MqttDefaultFilePersistence over the same MqttConnection directory
                        // the other two jobs use with MqttFilePersistence.
                        usePersistence = new MqttDefaultFilePersistence(f.getAbsolutePath());
                    }
                }

                PahoMqttClientFactory mqttClientFactory = new PahoMqttClientFactory();
                mqttClient = mqttClientFactory.create(MyCompanyManager.getInstance().getBrokerHostName(), CompanySettings.BROKER_PORT_NUMBER,
                        MyUserManager.getInstance().getClientId(), usePersistence);

                if (mqttClient != null) {
                    mqttClient.setCallback(this);
                }

            } catch (MqttException | RuntimeException e) {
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
     * returns true only if connect returned without throwing.
     */
    private boolean connectToBroker() {

        if (MyUserManager.getInstance().getUserId() != null &&
                MyUserManager.getInstance().getUserId().length() > 0 &&
                MyUserManager.getInstance().getToken() != null &&
                MyUserManager.getInstance().getToken().length() > 0) {

            boolean connected = false;

            try {
                IMqttConnectOptions options = new MqttConnectOptions();

                options.setKeepAliveInterval(60);

                //Is there an existing connection?
                if (mqttClient != null) {
                    // A client built for a different client id is closed and replaced; if the
                    // rebuild fails, mqttClient stays null and the method returns false.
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

                        initMqttClient(); //create with new client ID based on current login
                    }
                    //else use existing connection
                }

                if (mqttClient != null) {
                    // Persistent session, with the user id as user name and the token as password.
                    options.setCleanSession(false);
                    options.setUserName(MyUserManager.getInstance().getUserId());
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
     * Errors are swallowed; mqttClient is always nulled, so the next run builds a new client.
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
