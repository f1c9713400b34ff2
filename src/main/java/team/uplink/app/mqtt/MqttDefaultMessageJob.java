package team.uplink.app.mqtt;

import android.os.SystemClock;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import java.util.concurrent.TimeUnit;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttMessage;

/**
 * Run once for a push that announced a message of the given type while the app was in the
 * background: connects like the other jobs, so that the messages queued for the session arrive,
 * and disconnects after a while.
 */
public class MqttDefaultMessageJob extends Job implements IMqttCallback {

    public static final String TAG = "MqttDefaultMessageJob";

    private IMqttClient mMqttClient;

    /**
     * A later push replaces a request that has not run yet.
     */
    public static void schedule(String typeCode) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("ty", typeCode);
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setExecutionWindow(10, TimeUnit.DAYS.toMillis(1))
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * Skipped in the foreground, where MqttService holds the connection, and while another job
     * holds the mutex, unless its runtime has expired.
     */
    @Override
    protected Result onRunJob(Params params) {
        Log.i(TAG, "type: " + params.getExtras().getString("ty", null));
        if (MyApplication.isInForeground()
                || !(ConnectMutexChecker.sRunning.compareAndSet(false, true) || ConnectMutexChecker.isRuntimeExpired())) {
            return Result.SUCCESS;
        }
        ConnectMutexChecker.setRunTimestamp();
        try {
            mMqttClient = MqttJobPublisher.initMqttClient(this);
            if (mMqttClient != null && MqttJobPublisher.connectToBroker(mMqttClient, this)) {
                ConnectMutexChecker.setLastSyncTimestamp();
                // Keeps the connection open so the queued messages reach messageArrived.
                SystemClock.sleep(4000);
            }
        } finally {
            MqttJobPublisher.disconnectFromBroker(mMqttClient);
            mMqttClient = null;
            ConnectMutexChecker.sRunning.set(false);
        }
        return Result.SUCCESS;
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            MyMessageManager.getInstance().handleMessage(mMqttClient, topic, new String(message.getPayload()));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        ChatMessageManager.deliveryComplete(token);
    }
}
