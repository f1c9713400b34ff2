package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * Callback for a request of the given type that failed or was refused.
 */
public interface ErrorMessageHandler {

    void handleErrorMessage(StatusCode statusCode, MessageType messageType);
}
