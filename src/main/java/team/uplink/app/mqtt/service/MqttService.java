package team.uplink.app.mqtt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.helper.MqttPersistenceChecker;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.fixes.MqttDefaultFilePersistence;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * The broker connection of the screens. Started (and bound) while the app is in the foreground, it
 * connects with the user's persistent session, subscribes to the user's and the device's receive
 * topics and to the stored group topics, hands what arrives to MyMessageManager and carries out
 * the commands of MqttServiceDelegate. All its work runs in order on one thread; commands that need
 * the connection wait until it is up, and the messages still PENDING are sent again once it is. A
 * lost connection is made again while the app is in the foreground; refused credentials are
 * reported as a CONNECT error and not tried again until a disconnect. MyApplication disconnects it
 * when the last screen leaves the foreground, as the jobs keep the connection then.
 */
public class MqttService extends Service implements IMqttCallback {

    static final String ACTION_DISCONNECT = "team.uplink.app.mqtt.DISCONNECT";
    static final String ACTION_PUBLISH = "team.uplink.app.mqtt.PUBLISH";
    static final String ACTION_PUBLISH_COMM_MESSAGE = "team.uplink.app.mqtt.PUBLISH_COMM_MESSAGE";
    static final String ACTION_SUBSCRIBE = "team.uplink.app.mqtt.SUBSCRIBE";
    static final String ACTION_UNSUBSCRIBE = "team.uplink.app.mqtt.UNSUBSCRIBE";
    static final String EXTRA_TOPIC = "topic";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_RETAINED = "retained";
    static final String EXTRA_QOS = "qos";
    static final String EXTRA_MESSAGE_ID = "message_id";

    private static final long RECONNECT_DELAY_MILLIS = 5000;

    private final IBinder mBinder = new LocalBinder();
    private final List<Command> mQueue = new ArrayList<>();
    private final Runnable mReconnect = this::connect;
    private HandlerThread mThread;
    private Handler mHandler;
    private IMqttClient mClient;
    private boolean mRefused;

    private interface Command {
        void run(IMqttClient client) throws MqttException;
    }

    public class LocalBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("MqttService");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Every start connects if need be; a start without a command only does that.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.post(() -> handleCommand(intent));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.post(this::disconnect);
        mThread.quitSafely();
        super.onDestroy();
    }

    private void handleCommand(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            disconnect();
            return;
        }
        if (action != null) {
            String topic = intent.getStringExtra(EXTRA_TOPIC);
            byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
            if (ACTION_PUBLISH.equals(action)) {
                boolean retained = intent.getBooleanExtra(EXTRA_RETAINED, false);
                int qos = intent.getIntExtra(EXTRA_QOS, 1);
                mQueue.add(client -> client.publish(topic, payload, qos, retained));
            } else if (ACTION_PUBLISH_COMM_MESSAGE.equals(action)) {
                String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
                mQueue.add(client -> MqttJobPublisher.publishCommMessage(client, topic, payload, messageId));
            } else if (ACTION_SUBSCRIBE.equals(action)) {
                mQueue.add(client -> client.subscribe(topic, 1));
            } else if (ACTION_UNSUBSCRIBE.equals(action)) {
                mQueue.add(client -> client.unsubscribe(topic));
            }
        }
        connect();
    }

    /**
     * Connects when the client is not connected and credentials are stored, then sends what is
     * queued. A client made for another login is dropped first.
     */
    private void connect() {
        MyUserManager user = MyUserManager.getInstance();
        if (mClient != null && !mClient.getClientId().equals(user.getClientId())) {
            disconnect();
        }
        if (mClient == null || !mClient.isConnected()) {
            if (!user.doCredentialsExist() || mRefused) {
                return;
            }
            try {
                if (mClient == null) {
                    MqttDefaultFilePersistence persistence = new MqttDefaultFilePersistence(
                            getDir("MqttConnection", MODE_PRIVATE).getAbsolutePath());
                    String host = MyCompanyManager.getInstance().getBrokerHostName();
                    // The checker reads the client's store, which only an open store allows; it runs
                    // before Paho's client takes the store over.
                    try {
                        persistence.open(user.getClientId(), PahoMqttClientFactory.serverUri(host, CompanySettings.BROKER_PORT_NUMBER));
                    } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
                        throw new MqttPersistenceException(e);
                    }
                    new MqttPersistenceChecker().checkInboundMessages(persistence);
                    mClient = new PahoMqttClientFactory().create(host, CompanySettings.BROKER_PORT_NUMBER, user.getClientId(), persistence);
                    mClient.setCallback(this);
                }
                mClient.connect(MqttJobPublisher.createConnectOptions());
                mClient.subscribe(user.getMyUserReceiveTopic(), 1);
                mClient.subscribe(user.getMyClientReceiveTopic(), 1);
                for (Group group : DbManager.getInstance().getGroups()) {
                    mClient.subscribe(group.getTopic(), 1);
                }
            } catch (MqttException e) {
                e.printStackTrace();
                if (isRefused(e)) {
                    mRefused = true;
                    MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.CONNECT);
                } else {
                    scheduleReconnect();
                }
                return;
            }
            user.setConnected(true);
            MessageBroadcaster.broadcastStatus(MqttUtils.ConnectionStatus.CONNECTED, null);
            MyMessageManager.getInstance().sendPendingMessages(mClient);
        }
        while (!mQueue.isEmpty() && mClient.isConnected()) {
            try {
                mQueue.get(0).run(mClient);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mQueue.remove(0);
        }
    }

    /**
     * Drops the connection, closing its client, and what is still queued for it.
     */
    private void disconnect() {
        mHandler.removeCallbacks(mReconnect);
        mQueue.clear();
        mRefused = false;
        MqttJobPublisher.disconnectFromBroker(mClient);
        mClient = null;
        MyUserManager.getInstance().setConnected(false);
        MessageBroadcaster.broadcastStatus(MqttUtils.ConnectionStatus.DISCONNECTED, null);
    }

    private void scheduleReconnect() {
        mHandler.removeCallbacks(mReconnect);
        if (MyApplication.isInForeground()) {
            mHandler.postDelayed(mReconnect, RECONNECT_DELAY_MILLIS);
        }
    }

    /**
     * True when the broker refused the user name or the password.
     */
    private static boolean isRefused(MqttException e) {
        if (e.getCause() instanceof org.eclipse.paho.client.mqttv3.MqttException) {
            int reason = ((org.eclipse.paho.client.mqttv3.MqttException) e.getCause()).getReasonCode();
            return reason == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_FAILED_AUTHENTICATION
                    || reason == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_NOT_AUTHORIZED;
        }
        return false;
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            String payload = new String(message.getPayload());
            // A null client makes the managers publish their follow-up requests through
            // MqttServiceDelegate, i.e. through this service's queue.
            mHandler.post(() -> MyMessageManager.getInstance().handleMessage(null, topic, payload));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        mHandler.post(() -> {
            MyUserManager.getInstance().setConnected(false);
            MessageBroadcaster.broadcastStatus(MqttUtils.ConnectionStatus.DISCONNECTED,
                    cause == null ? null : cause.getMessage());
            scheduleReconnect();
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        mHandler.post(() -> ChatMessageManager.deliveryComplete(token));
    }
}
