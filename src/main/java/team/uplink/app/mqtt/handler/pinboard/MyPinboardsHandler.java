package team.uplink.app.mqtt.handler.pinboard;

import java.util.List;

import team.uplink.app.model.objects.Pinboard;

/**
 * Callback with the pinboards of the user.
 */
public interface MyPinboardsHandler {

    void handleMyPinboards(List<Pinboard> pinboards);
}
