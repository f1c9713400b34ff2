/*
 * Holds the handlers to tell about stored news files in registration order; each broadcast is read
 * for an id and a topic, and both go to each handler in turn.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.FileStoredHandler;

/**
 * Delivers a stored news file to every FileStoredHandler.
 */
public class FileStoredReceiver extends LocalBroadcastReceiver {

    private List<FileStoredHandler> mHandlers = new ArrayList<>();

    public void registerHandler(FileStoredHandler handler) {
        // The contains check uses equals, so a handler already in the list is not added again.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileStoredHandler handler) {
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
        // getStringExtra gives null for an extra that was not put, and that null reaches the
        // handlers unchanged.
        String id = intent.getStringExtra("FILE_STORED_ID");
        String topic = intent.getStringExtra("FILE_STORED_TOPIC");
        for (FileStoredHandler handler : mHandlers) {
            handler.handleFileStoredMessage(id, topic);
        }
    }
}
