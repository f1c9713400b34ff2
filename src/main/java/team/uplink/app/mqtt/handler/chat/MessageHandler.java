package team.uplink.app.mqtt.handler.chat;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Callback with a chat message that arrived.
 */
public interface MessageHandler {

    void handleMessage(CommMessage msg);
}
