/*
 * Decodes a JSON list of opinions carried in a broadcast and delivers it to every registered
 * handler. onReceive consumes the broadcast and uses Gson to parse the GET_OPINIONS_JSON extra
 * into Opinion objects. It then passes that one list to each handler in registration order.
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
import team.uplink.app.mqtt.handler.opinion.MyOpinionsHandler;

public class MyOpinionsReceiver extends LocalBroadcastReceiver {

    private List<MyOpinionsHandler> mOpinionsHandlers = new ArrayList<>();

    public void registerHandler(MyOpinionsHandler handler) {
        if (!mOpinionsHandlers.contains(handler)) {
            mOpinionsHandlers.add(handler);
        }
    }

    public void unregisterHandler(MyOpinionsHandler handler) {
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
        // The TypeToken keeps the generic element type, so Gson builds Opinion objects rather than
        // maps. A missing extra or an empty string yields null.
        List<Opinion> opinions = gson.fromJson(json, new TypeToken<List<Opinion>>() {}.getType());
        if(opinions != null ) {
            for (MyOpinionsHandler handler : mOpinionsHandlers) {
                // Every handler gets the same list object, so changes one handler makes are seen
                // by the handlers after it.
                handler.handleMyOpinions(opinions);
            }
        }
    }
}
