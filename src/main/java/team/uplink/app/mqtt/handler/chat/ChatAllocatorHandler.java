package team.uplink.app.mqtt.handler.chat;

/**
 * Callback for a page of chat history stored for a topic.
 */
public interface ChatAllocatorHandler {

    void handleChatAllocatorMessage(String topic, int messageCount);
}
