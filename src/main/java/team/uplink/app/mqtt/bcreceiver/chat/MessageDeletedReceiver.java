/*
 * Keeps an ordered list of deletion handlers and, for each broadcast, reads the message id and
 * topic and hands them to the handlers in the order they registered.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageDeletedHandler;

/**
 * Delivers a deleted chat message to every MessageDeletedHandler.
 */
public class MessageDeletedReceiver extends LocalBroadcastReceiver {

    private List<MessageDeletedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MessageDeletedHandler handler) {
        // contains uses equals, so the same handler is stored once and notified once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MessageDeletedHandler handler) {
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
        // The id is read before the topic and passed in that order; either is null when the sender
        // left it out.
        String msgId = intent.getStringExtra("MESSAGE_DELETED_ID");
        String topic = intent.getStringExtra("MESSAGE_DELETED_TOPIC");
        for (MessageDeletedHandler handler : mHandlers) {
            handler.handleMessageDeleted(msgId, topic);
        }
    }
}
