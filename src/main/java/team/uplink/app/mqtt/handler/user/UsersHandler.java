package team.uplink.app.mqtt.handler.user;

import java.util.List;

import team.uplink.app.model.objects.User;

/**
 * Callback with the users that arrived.
 */
public interface UsersHandler {

    void handleUsers(List<User> users);
}
