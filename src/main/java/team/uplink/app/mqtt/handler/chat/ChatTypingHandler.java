package team.uplink.app.mqtt.handler.chat;

/**
 * Callback for a user typing in a chat.
 */
public interface ChatTypingHandler {

    void handleTyping(String topic, String userId);
}
