package team.uplink.app.mqtt.impl;

/**
 * Wraps an exception of the Paho client.
 */
public class MqttException extends Exception {

    public MqttException(Throwable cause) {
        super(cause);
    }
}
