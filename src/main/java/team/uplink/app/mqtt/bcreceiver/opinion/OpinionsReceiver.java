/*
 * Turns a JSON array of opinions from a broadcast into Opinion objects and delivers the list to
 * each registered handler in registration order. It reads the same GET_OPINIONS_JSON extra key as
 * MyOpinionsReceiver but feeds OpinionsHandler instances. The broadcast is consumed before
 * parsing.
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
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.mqtt.handler.opinion.OpinionsHandler;

public class OpinionsReceiver extends LocalBroadcastReceiver {

    /**
     * Holds each handler once. contains() uses equality to decide what counts as a duplicate.
     */
    private List<OpinionsHandler> mOpinionsHandlers = new ArrayList<>();

    public void registerHandler(OpinionsHandler handler) {
        if (!mOpinionsHandlers.contains(handler)) {
            mOpinionsHandlers.add(handler);
        }
    }

    public void unregisterHandler(OpinionsHandler handler) {
        mOpinionsHandlers.remove(handler);
    }

    public void clearHandlers() {
        mOpinionsHandlers.clear();
    }

    public boolean hasHandlers() {
        return mOpinionsHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String json = intent.getExtras().getString("GET_OPINIONS_JSON");
        Gson gson = new GsonBuilder().create();
        List<Opinion> opinions = gson.fromJson(json, new TypeToken<List<Opinion>>() {}.getType());
        // An empty JSON array gives an empty list, which still reaches the handlers. Only a null
        // result skips them.
        if(opinions != null ) {
            for (OpinionsHandler handler : mOpinionsHandlers) {
                handler.handleOpinions(opinions);
            }
        }
    }
}
