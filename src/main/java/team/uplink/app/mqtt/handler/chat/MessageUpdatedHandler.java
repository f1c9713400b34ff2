package team.uplink.app.mqtt.handler.chat;

/**
 * Callback for a chat message whose text or done marks changed.
 */
public interface MessageUpdatedHandler {

    void handleMessageUpdated(String msgId, String topic);
}
