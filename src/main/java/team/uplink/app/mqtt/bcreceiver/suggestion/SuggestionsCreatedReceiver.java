/*
 * Keeps an ordered list of handlers for created suggestions and, for each broadcast, reads the new
 * suggestion's id and calls the handlers with it in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.suggestion.SuggestionCreatedHandler;

/**
 * Delivers the id of a created suggestion to every SuggestionCreatedHandler.
 */
public class SuggestionsCreatedReceiver extends LocalBroadcastReceiver {

    private List<SuggestionCreatedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(SuggestionCreatedHandler handler) {
        // contains compares with equals, so a repeat registration is ignored.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(SuggestionCreatedHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Null when the sender left the extra out; the value is passed on unchecked.
        String suggestionId = intent.getStringExtra("CREATE_SUGGESTIONS_ID");
        for (SuggestionCreatedHandler handler : mHandlers) {
            handler.handleSuggestionCreated(suggestionId);
        }
    }
}
