package team.uplink.app.mqtt.handler.group;

import team.uplink.app.model.objects.Group;

/**
 * Callback with a group that was created.
 */
public interface GroupCreatedHandler {

    void handleGroupCreated(Group group);
}
