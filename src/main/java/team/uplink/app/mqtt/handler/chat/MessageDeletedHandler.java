package team.uplink.app.mqtt.handler.chat;

/**
 * Callback for a chat message that was deleted.
 */
public interface MessageDeletedHandler {

    void handleMessageDeleted(String msgId, String topic);
}
