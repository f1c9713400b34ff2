/*
 * Runs a one-off background MQTT connection on request. scheduleJob queues it unless another run
 * holds the shared ConnectMutexChecker flag. onRunJob takes that flag, starts a worker thread and
 * waits on a latch. The worker builds a client, connects and stays connected for four seconds,
 * while messageArrived hands incoming messages to MyMessageManager. The finally block then
 * disconnects, releases the flag and returns SUCCESS or RESCHEDULE from the worker's success flag.
 * onReschedule drops the retry if the app is in the foreground at that point.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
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
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;

public class MqttSyncJob extends Job
        implements IMqttCallback {

    /**
     * Tag under which requests are queued and canceled; MqttJobCreator maps it back to this class.
     */
    public static final String TAG = "job_mqtt_tag";

    private MqttFilePersistence usePersistence = null;
    private IMqttClient mqttClient = null;
    private CountDownLatch countDownLatch;


    /**
     * Only reads the flag and does not take it, so two callers can both schedule. setUpdateCurrent
     * then makes the later request replace the pending one for this tag.
     */
    public static void scheduleJob() {
        Log.i(TAG, "job scheduled");

        if (!ConnectMutexChecker.sRunning.get() || ConnectMutexChecker.isRuntimeExpired()) {

            // From Lollipop on, the execution window runs from 10 ms to one day; before that, from
            // 10 ms to 100 ms. Both need a connected network, which the library enforces.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new JobRequest.Builder(MqttSyncJob.TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setExecutionWindow(10, TimeUnit.DAYS.toMillis(1))
                        .setRequirementsEnforced(true)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            } else {
                new JobRequest.Builder(MqttSyncJob.TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setExecutionWindow(10, 100)
                        .setRequirementsEnforced(true)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            }

        }
    }


    @Override
    protected Result onRunJob(final Params params) {

        //success等于false，在Job还没执行完时就返回了
        final boolean[] success = {false};
        // The one-element array lets the worker thread write the outcome; it stays false unless a
        // path sets it, which means RESCHEDULE.
        Result result = Result.SUCCESS;

        Log.i("MqttSyncJob", "alreadyRunning: " + ConnectMutexChecker.sRunning.get());

        // Only logged here; the decision below calls isRuntimeExpired again.
        if (ConnectMutexChecker.isRuntimeExpired()) {
            Log.i("MqttSyncJob", "runtime expired: true");
        } else {
            Log.i("MqttSyncJob", "runtime expired: false");
        }

        Log.i("MqttSyncJob", "last running: " + ConnectMutexChecker.getLastRunTimestamp());

        // Cancellation is checked outside the or, so a canceled run never starts, even when the
        // runtime has expired. Otherwise it goes ahead when it wins the false-to-true swap of
        // sRunning, or when isRuntimeExpired() is true while another run holds it. A skipped run
        // returns SUCCESS.
        if (!isCanceled() &&
                (ConnectMutexChecker.sRunning.compareAndSet(false, true) ||
                        ConnectMutexChecker.isRuntimeExpired())) {

            ConnectMutexChecker.setRunTimestamp();

            try {
                //等待线程结束
                countDownLatch = new CountDownLatch(1);

                // The work runs on its own thread while this one waits on the latch.
                Thread jobThread = new Thread() {

                    @Override
                    public void run() {

                        // Runs once; a cancel seen here counts as success, so the cleanup records
                        // a sync timestamp and asks for no retry.
                        do {
                            if (isCanceled()) {
                                success[0] = true;
                            } else {


                                // In the foreground nothing connects and success stays false, so
                                // the run asks to be rescheduled; onReschedule cancels that again
                                // if the app is still in the foreground.
                                if (MyApplication.isInForeground() == false) {
                                    if (initMqttClient()) {
                                        // connectToBroker returns true without connecting when the
                                        // user id or token is empty, so the client null and
                                        // isConnected checks decide success.
                                        if (connectToBroker() && ConnectionDetector.isConnected() &&
                                                mqttClient != null && mqttClient.isConnected()) {

                                            ConnectMutexChecker.setLastSyncTimestamp();
                                            success[0] = true;

                                            // Four seconds for pending messages to arrive through
                                            // messageArrived before the cleanup disconnects.
                                            SystemClock.sleep(4000);
                                        }
                                    }
                                }

                            }

                            // Must be reached for await() below to return.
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

            } catch (Throwable e) {

            } finally {
                //do cleanup
                disconnectFromBroker();
                // Cleared only if it is still set; the result then follows the success flag.
                ConnectMutexChecker.sRunning.compareAndSet(true, false);
                // Example: connect throws, connectToBroker returns false, success stays false and
                // the result is RESCHEDULE. A connected run stamps the sync time in the worker and
                // again here.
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
    protected void onReschedule(int newJobId) {
        // Called with the new job id after the library reschedules a RESCHEDULE result, so the
        // foreground test reflects the state at that time, not at the failed run.
        super.onReschedule(newJobId);

        if (MyApplication.isInForeground()) {
            //if app in foreground and sync job requests reschedule, reschedule request
            //can be removed.
            JobManager.instance().cancelAllForTag(MqttSyncJob.TAG);
        }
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
                        // Persistence in the private MqttConnection directory, created once per
                        // job object.
                        usePersistence = new MqttFilePersistence(f.getAbsolutePath());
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
     * rebuilds a client whose id no longer matches the user's, connects, and returns true only if
     * connect returned without throwing.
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
                    // A client built for a different client id is closed and replaced; a failed
                    // rebuild leaves mqttClient null, so the method returns false.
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
                    // Persistent session, so the broker keeps subscriptions and queued messages
                    // for this client id between runs; the user id and token are the credentials.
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
     * Prints disconnect errors but never rethrows; mqttClient is always nulled so the next run
     * starts fresh.
     */
    private void disconnectFromBroker() {
        Log.i("mqtt", "disconnectFromBroker");

        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected() == true) {
                    mqttClient.disconnect();
                }
            }
        } catch (MqttPersistenceException pe) {
            pe.printStackTrace();
        } catch (MqttException me) {
            me.printStackTrace();
        } finally {
            mqttClient = null;
        }
    }

}
