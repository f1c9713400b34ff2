package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.Group;

/**
 * Callback with the stored groups after the peer groups arrived.
 */
public interface MyAdminPeerGroupsHandler {

    void handleMyAdminPeerGroups(List<Group> groups);
}
