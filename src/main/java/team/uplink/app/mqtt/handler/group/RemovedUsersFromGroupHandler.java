package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Callback for users who left a group, with the notice stored in its chat.
 */
public interface RemovedUsersFromGroupHandler {

    void handleRemovedUsersFromGroup(String topic, boolean self, List<User> users, CommMessage msg);
}
