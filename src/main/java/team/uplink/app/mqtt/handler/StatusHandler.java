package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Callback for a change of the MQTT connection.
 */
public interface StatusHandler {

    void handleStatus(MqttUtils.ConnectionStatus status, String message);
}
