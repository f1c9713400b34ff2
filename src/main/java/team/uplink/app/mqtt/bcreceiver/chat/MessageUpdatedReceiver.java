/*
 * Keeps an ordered list of update handlers and, for each broadcast, reads the id and topic of the
 * changed message and calls the handlers with both, in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageUpdatedHandler;

/**
 * Delivers a chat message whose text or done marks changed to every MessageUpdatedHandler.
 */
public class MessageUpdatedReceiver extends LocalBroadcastReceiver {

    private List<MessageUpdatedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MessageUpdatedHandler handler) {
        // Skips a handler that equals one already in the list.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MessageUpdatedHandler handler) {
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
        // Both extras are read as strings and passed on unchanged, including null when absent,
        // with the id before the topic.
        String msgId = intent.getStringExtra("MESSAGE_UPDATED_ID");
        String topic = intent.getStringExtra("MESSAGE_UPDATED_TOPIC");
        for (MessageUpdatedHandler handler : mHandlers) {
            handler.handleMessageUpdated(msgId, topic);
        }
    }
}
