package team.uplink.app.mqtt.handler.chat;

import java.util.List;

import team.uplink.app.model.objects.User;

/**
 * Callback for a message broadcast into the conversations with these users.
 */
public interface MessageBroadcastHandler {

    void handleMessageBroadcast(String topic, List<User> users);
}
