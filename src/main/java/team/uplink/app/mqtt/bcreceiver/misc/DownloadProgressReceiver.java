/*
 * Keeps an ordered list of progress handlers and, for each broadcast, reads a message type, a
 * topic, an id and a progress int, then calls the handlers in registration order with all four
 * values.
 */
package team.uplink.app.mqtt.bcreceiver.misc;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Delivers the progress of a media download to every DownloadProgressHandler.
 */
public class DownloadProgressReceiver extends LocalBroadcastReceiver {

    private List<DownloadProgressHandler> mHandlers = new ArrayList<>();

    public void registerHandler(DownloadProgressHandler handler) {
        // An equal handler is not stored twice, so each update reaches it once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(DownloadProgressHandler handler) {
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
        // A missing type extra casts to null, and missing strings are null as well.
        MessageType type = (MessageType) intent.getSerializableExtra("DOWNLOAD_PROGRESS_TYPE");
        String topic = intent.getStringExtra("DOWNLOAD_PROGRESS_TOPIC");
        String id = intent.getStringExtra("DOWNLOAD_PROGRESS_ID");
        // The int is passed on as sent, without clamping; an absent extra reads as 0, so a
        // broadcast that sends 45 gives handlers 45 and one that omits it gives 0.
        int progress = intent.getIntExtra("DOWNLOAD_PROGRESS_PERCENT", 0);
        for (DownloadProgressHandler handler : mHandlers) {
            handler.handleDownloadProgress(type, topic, id, progress);
        }
    }
}
