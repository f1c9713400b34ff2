package team.uplink.app.mqtt.handler.chat;

/**
 * Callback for a chat message whose status or id changed; the ids come in the order of the broadcast.
 */
public interface MessageStatusHandler {

    void handleMessageStatusChange(String topic, String oldId, String newId, boolean openMedia);
}
