package team.uplink.app.model.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Callback with a file shared into the app from elsewhere.
 */
public interface ShareDataHandler {

    void handleDataShared(String mediaPath, MessageType type);
}
