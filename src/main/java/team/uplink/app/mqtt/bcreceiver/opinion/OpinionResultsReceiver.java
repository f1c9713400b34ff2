/*
 * Parses poll results sent as JSON in a broadcast and hands them to registered handlers. After
 * consuming the broadcast, onReceive reads OPINION_RESULTS_JSON and lets Gson build a list of
 * OpinionResult objects. It passes that single list to each handler in registration order, and the
 * handler list is the only state it keeps.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.mqtt.handler.opinion.OpinionResultsHandler;

public class OpinionResultsReceiver extends LocalBroadcastReceiver {

    private List<OpinionResultsHandler> mOpinionResultsHandlers = new ArrayList<>();

    public void registerHandler(OpinionResultsHandler handler) {
        if (!mOpinionResultsHandlers.contains(handler)) {
            mOpinionResultsHandlers.add(handler);
        }
    }

    public void unregisterHandler(OpinionResultsHandler handler) {
        mOpinionResultsHandlers.remove(handler);
    }

    public void clearHandlers() {
        mOpinionResultsHandlers.clear();
    }

    public boolean hasHandlers() {
        return mOpinionResultsHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String resultsJson = intent.getExtras().getString("OPINION_RESULTS_JSON");
        Gson gson = new GsonBuilder().create();
        // Gson returns null for a missing or empty JSON string, and the check below then skips
        // dispatch. Malformed JSON throws instead.
        List<OpinionResult> results = gson.fromJson(resultsJson, new TypeToken<List<OpinionResult>>() {
        }.getType());
        if(results != null ) {
            // Handlers must not register or unregister during this loop, because changing the
            // ArrayList while iterating over it throws ConcurrentModificationException.
            for (OpinionResultsHandler handler : mOpinionResultsHandlers) {
                handler.handleOpinionResults(results);
            }
        }
    }
}
