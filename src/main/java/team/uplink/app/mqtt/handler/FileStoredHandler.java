package team.uplink.app.mqtt.handler;

/**
 * Callback for a news file stored on the device.
 */
public interface FileStoredHandler {

    void handleFileStoredMessage(String id, String topic);
}
