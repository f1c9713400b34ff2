/*
 * Holds an ordered list of logout handlers and calls each of them whenever a broadcast arrives; no
 * extra of the intent is read.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.LoggedOutHandler;

/**
 * Tells every LoggedOutHandler that the user was logged out.
 */
public class LoggedOutReceiver extends LocalBroadcastReceiver {

    private List<LoggedOutHandler> mHandlers = new ArrayList<>();

    public void registerHandler(LoggedOutHandler handler) {
        // The equals-based check keeps each handler in the list once, so it is called once per
        // broadcast.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(LoggedOutHandler handler) {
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
        // The loop walks the live list, so a handler that adds or removes handlers from inside its
        // callback makes the ArrayList iterator throw ConcurrentModificationException.
        for (LoggedOutHandler handler : mHandlers) {
            handler.handleLoggedOut();
        }
    }
}
