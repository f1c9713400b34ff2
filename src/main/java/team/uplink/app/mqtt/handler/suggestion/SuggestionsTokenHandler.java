package team.uplink.app.mqtt.handler.suggestion;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Callback for a suggestions token fetched for a request of the given type.
 */
public interface SuggestionsTokenHandler {

    void handleSuggestionsToken(MessageType type);
}
