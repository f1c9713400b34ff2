/*
 * Keeps an ordered list of pinboard handlers and, for each broadcast, parses a JSON extra with
 * Gson into a list of Pinboard objects and hands that list to the handlers in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;

/**
 * Decodes the user's pinboards and delivers them to every MyPinboardsHandler. Nothing is
 * delivered when the JSON is absent.
 */
public class MyPinboardsReceiver extends LocalBroadcastReceiver {

    private List<MyPinboardsHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MyPinboardsHandler handler) {
        // A handler equal to one already stored is not added again.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MyPinboardsHandler handler) {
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
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Pinboard
        // objects; a fresh Gson is made per broadcast, and malformed JSON throws
        // JsonSyntaxException out of onReceive.
        List<Pinboard> pinboards = new Gson().fromJson(intent.getStringExtra("MY_PINBOARDS_JSON"),
                new TypeToken<List<Pinboard>>() {
                }.getType());
        // Gson returns null for a null JSON string, which happens when the extra is absent.
        if (pinboards == null) {
            return;
        }
        // The same list instance is given to each handler, so a change one handler makes is seen
        // by the handlers after it.
        for (MyPinboardsHandler handler : mHandlers) {
            handler.handleMyPinboards(pinboards);
        }
    }
}
