package team.uplink.app.mqtt.handler.group;

import team.uplink.app.model.objects.Group;

/**
 * Callback with a group that changed.
 */
public interface GroupUpdatedHandler {

    void handleGroupUpdated(Group group);
}
