/*
 * Keeps an ordered list of response handlers and, for each broadcast, reads one serializable
 * message type extra and hands it to the handlers in registration order.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Delivers the type of a server answer that was OK to every MinionResponseHandler.
 */
public class MinionResponseReceiver extends LocalBroadcastReceiver {

    private List<MinionResponseHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MinionResponseHandler handler) {
        // contains compares with equals, so a second registration of the same handler changes
        // nothing.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MinionResponseHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        // True while at least one handler remains, false after clearHandlers or after the last one
        // is unregistered.
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // The cast lets a missing extra through as null, so handlers get null instead of an
        // exception.
        MessageType messageType = (MessageType) intent.getSerializableExtra("MINION_MESSAGE_TYPE");
        for (MinionResponseHandler handler : mHandlers) {
            handler.handleMinionResponse(messageType);
        }
    }
}
