package team.uplink.app.mqtt.handler;

/**
 * Callback for a news file that could not be stored.
 */
public interface FileStoredErrorHandler {

    void handleFileStoredErrorMessage(String id, String topic);
}
