/*
 * Keeps an ordered list of suggestion handlers and, for each broadcast, parses a JSON extra with
 * Gson into a list of Suggestion objects and passes that list to the handlers in registration
 * order.
 */
package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.handler.suggestion.MySuggestionsHandler;

/**
 * Decodes the user's suggestions and delivers them to every MySuggestionsHandler. Nothing is
 * delivered when the JSON is absent.
 */
public class MySuggestionsReceiver extends LocalBroadcastReceiver {

    private List<MySuggestionsHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MySuggestionsHandler handler) {
        // The equals-based check stops one handler from being stored, and so called, twice.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MySuggestionsHandler handler) {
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
        // The TypeToken captures List of Suggestion, so elements come out as Suggestion instances;
        // invalid JSON throws JsonSyntaxException, which is not caught here.
        List<Suggestion> suggestions = new Gson().fromJson(intent.getStringExtra("GET_SUGGESTIONS_JSON"),
                new TypeToken<List<Suggestion>>() {
                }.getType());
        // A missing extra gives Gson a null string, for which it returns null.
        if (suggestions == null) {
            return;
        }
        // Each handler gets the same list object, so one handler's changes to it are visible to
        // the next.
        for (MySuggestionsHandler handler : mHandlers) {
            handler.handleMySuggestions(suggestions);
        }
    }
}
