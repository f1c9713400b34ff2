/*
 * Keeps an ordered list of token handlers and, for each broadcast, reads one serializable message
 * type and passes it to the handlers in the order they registered.
 */
package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.suggestion.SuggestionsTokenHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Tells every SuggestionsTokenHandler that the suggestions token was fetched for a request of the
 * given type.
 */
public class SuggestionsTokenReceiver extends LocalBroadcastReceiver {

    private List<SuggestionsTokenHandler> mHandlers = new ArrayList<>();

    public void registerHandler(SuggestionsTokenHandler handler) {
        // Refuses a handler equal to one already in the list, so each is notified once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(SuggestionsTokenHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        // True while at least one handler is registered.
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // The cast passes a missing extra through as null, so handlers must accept a null type.
        MessageType type = (MessageType) intent.getSerializableExtra("SUGGESTIONS_TOKEN_TYPE");
        for (SuggestionsTokenHandler handler : mHandlers) {
            handler.handleSuggestionsToken(type);
        }
    }
}
