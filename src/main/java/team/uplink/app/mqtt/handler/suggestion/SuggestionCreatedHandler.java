package team.uplink.app.mqtt.handler.suggestion;

/**
 * Callback with the id of a suggestion that was created.
 */
public interface SuggestionCreatedHandler {

    void handleSuggestionCreated(String suggestionId);
}
