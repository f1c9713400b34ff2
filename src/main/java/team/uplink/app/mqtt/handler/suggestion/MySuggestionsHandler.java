package team.uplink.app.mqtt.handler.suggestion;

import java.util.List;

import team.uplink.app.model.objects.Suggestion;

/**
 * Callback with the suggestions of the user.
 */
public interface MySuggestionsHandler {

    void handleMySuggestions(List<Suggestion> suggestions);
}
