package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.Group;

/**
 * Callback with the stored groups after the groups arrived.
 */
public interface MyGroupsHandler {

    void handleMyGroups(List<Group> groups);
}
