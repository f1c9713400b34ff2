/*
 * Keeps an ordered list of status handlers for chat messages and, for each broadcast, reads a
 * topic, an old id, a new id and an open-media flag, then calls the handlers in registration order
 * with all four.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;

/**
 * Delivers a chat message whose status or id changed to every MessageStatusHandler, with the old
 * and the new id in the order of the broadcast.
 */
public class MessageStatusReceiver extends LocalBroadcastReceiver {

    private List<MessageStatusHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MessageStatusHandler handler) {
        // Registration is idempotent by equals, so one handler never sees the same change twice.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MessageStatusHandler handler) {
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
        String topic = intent.getStringExtra("MSG_STATUS_TOPIC");
        String oldId = intent.getStringExtra("MSG_STATUS_OLD_ID");
        String newId = intent.getStringExtra("MSG_STATUS_NEW_ID");
        // A missing flag reads as false, so media is only opened when the sender set the extra to
        // true; the three strings are null when absent.
        boolean openMedia = intent.getBooleanExtra("MSG_STATUS_OPEN_MEDIA", false);
        for (MessageStatusHandler handler : mHandlers) {
            handler.handleMessageStatusChange(topic, oldId, newId, openMedia);
        }
    }
}
