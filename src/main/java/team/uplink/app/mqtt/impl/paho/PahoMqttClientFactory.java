package team.uplink.app.mqtt.impl.paho;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;

/**
 * Makes Paho clients that speak MQTT over TLS (ssl://host:port). The server certificate is checked
 * against the default trust store of the JVM or device.
 */
public class PahoMqttClientFactory {

    /**
     * The broker's address; Paho also names a client's persistence store after it.
     */
    public static String serverUri(String host, int port) {
        return "ssl://" + host + ":" + port;
    }

    public IMqttClient create(String host, int port, String clientId, MqttClientPersistence persistence)
            throws MqttException {
        try {
            // The constructor only sets the client up; nothing connects until connect is called on
            // the returned wrapper.
            return new PahoMqttClient(new MqttClient(serverUri(host, port), clientId, persistence));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw wrap(e);
        }
    }

    private static MqttException wrap(org.eclipse.paho.client.mqttv3.MqttException e) {
        // Store failures are checked first because Paho's MqttPersistenceException is a subclass
        // of its MqttException; in the other order they would come out as a plain MqttException.
        if (e instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
            return new MqttPersistenceException(e);
        }
        return new MqttException(e);
    }

    /**
     * Holds one Paho client and forwards each call to it; the wrapper object itself is the lock
     * that deliveryComplete runs under.
     */
    private static class PahoMqttClient implements IMqttClient {

        private final MqttClient mClient;

        PahoMqttClient(MqttClient client) {
            mClient = client;
        }

        @Override
        public String getClientId() {
            return mClient.getClientId();
        }

        @Override
        public boolean isConnected() {
            return mClient.isConnected();
        }

        @Override
        public void setCallback(final IMqttCallback callback) {
            // Paho keeps a single callback, so calling this again replaces the earlier one.
            mClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    callback.connectionLost(cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The payload is passed as a method reference, so getPayload runs only if the
                    // receiver asks for it.
                    callback.messageArrived(topic, message::getPayload);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    // The lock is this wrapper, not mClient, because the wrapper is the client
                    // reference that callers synchronize on.
                    synchronized (PahoMqttClient.this) {
                        callback.deliveryComplete(token);
                    }
                }
            });
        }

        @Override
        public void connect(IMqttConnectOptions options) throws MqttException {
            try {
                // The cast works only for options built as the app's MqttConnectOptions, which
                // extends Paho's class; any other IMqttConnectOptions implementation throws
                // ClassCastException.
                mClient.connect((org.eclipse.paho.client.mqttv3.MqttConnectOptions) options);
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                throw wrap(e);
            }
        }

        @Override
        public void disconnect() throws MqttException {
            try {
                mClient.disconnect();
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                // Only Paho's refusal to disconnect from its callback thread is handled here;
                // every other failure is wrapped and rethrown.
                if (e.getReasonCode() != org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_DISCONNECT_PROHIBITED) {
                    throw wrap(e);
                }
                // Paho refuses it on its own callback thread (a disconnect after a delivery), so it
                // runs on another one, which closes the client after it.
                new Thread(() -> {
                    // Failures on this helper thread are dropped, since no caller waits on it.
                    try {
                        mClient.disconnect();
                        mClient.close();
                    } catch (org.eclipse.paho.client.mqttv3.MqttException ignored) {
                    }
                }).start();
            }
        }

        @Override
        public void close() throws MqttException {
            try {
                // still connected here only while the thread above disconnects, and closes it
                if (!mClient.isConnected()) {
                    // Paho throws when closing a connected client, so a client still being
                    // disconnected by the helper thread is left for that thread to close.
                    mClient.close();
                }
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                throw wrap(e);
            }
        }

        @Override
        public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained)
                throws MqttException {
            try {
                // getTopic checks the topic name; a name with wildcards such as "a/#" makes Paho
                // throw IllegalArgumentException, which is not wrapped.
                return mClient.getTopic(topic).publish(payload, qos, retained);
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                throw wrap(e);
            }
        }

        @Override
        public void subscribe(String topic, int qos) throws MqttException {
            try {
                // qos goes to Paho unchanged; Paho accepts only 0, 1 or 2.
                mClient.subscribe(topic, qos);
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                throw wrap(e);
            }
        }

        @Override
        public void unsubscribe(String topic) throws MqttException {
            try {
                mClient.unsubscribe(topic);
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                throw wrap(e);
            }
        }
    }
}
