/*
 * Holds an ordered list of handlers for failed file stores; on each broadcast it reads the id and
 * topic string extras and passes both to the handlers in the order they registered, and the list
 * changes only through the register, unregister and clear methods.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;

/**
 * Delivers a news file that could not be stored to every FileStoredErrorHandler.
 */
public class FileStoredErrorReceiver extends LocalBroadcastReceiver {

    private List<FileStoredErrorHandler> mHandlers = new ArrayList<>();

    public void registerHandler(FileStoredErrorHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileStoredErrorHandler handler) {
        // At most one entry can match, since registration refuses duplicates; an unknown handler
        // is ignored.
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
        // Either extra is null when the sender left it out.
        String id = intent.getStringExtra("FILE_STORED_ERROR_ID");
        String topic = intent.getStringExtra("FILE_STORED_ERROR_TOPIC");
        for (FileStoredErrorHandler handler : mHandlers) {
            handler.handleFileStoredErrorMessage(id, topic);
        }
    }
}
