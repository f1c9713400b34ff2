/*
 * Holds the share handlers that screens register. On each broadcast it reads the path and the
 * message type from the intent and passes both to each handler in registration order.
 */
package team.uplink.app.model.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.ShareDataHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * System receiver for a file shared into the app: delivers its path and message type to every
 * ShareDataHandler.
 */
public class ShareDataReceiver extends BroadcastReceiver {

    private List<ShareDataHandler> mHandlers = new ArrayList<>();

    public void registerHandler(ShareDataHandler handler) {
        // Duplicates by equals are skipped.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(ShareDataHandler handler) {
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
        String mediaPath = intent.getStringExtra("SHARE_DATA_PATH");
        // The cast throws ClassCastException if the extra holds another Serializable; a missing
        // extra gives null.
        MessageType type = (MessageType) intent.getSerializableExtra("SHARE_DATA_TYPE");
        // With no handler registered, the share is dropped.
        for (ShareDataHandler handler : mHandlers) {
            handler.handleDataShared(mediaPath, type);
        }
    }
}
