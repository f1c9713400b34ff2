package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Callback for a server answer of the given type that was OK.
 */
public interface MinionResponseHandler {

    void handleMinionResponse(MessageType messageType);
}
