package team.uplink.app.mqtt.util;

/**
 * MQTT values shared by the connection service and the screens.
 */
public class MqttUtils {

    /**
     * State of the service's broker connection, as StatusReceiver delivers it.
     */
    public enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED
    }
}
