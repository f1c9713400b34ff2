/*
 * Keeps an ordered list of typing handlers and, for each broadcast, reads the chat topic and the
 * typing user's id and calls the handlers in registration order with both.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.ChatTypingHandler;

/**
 * Delivers a user typing in a chat to every ChatTypingHandler.
 */
public class ChatTypingReceiver extends LocalBroadcastReceiver {

    private List<ChatTypingHandler> mHandlers = new ArrayList<>();

    public void registerHandler(ChatTypingHandler handler) {
        // Checks with equals, so registering one handler again keeps a single entry.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(ChatTypingHandler handler) {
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
        String topic = intent.getStringExtra("CHAT_TYPING_TOPIC");
        // Both strings are null when absent; they are passed on as read, topic first and then the
        // user id.
        String userId = intent.getStringExtra("CHAT_TYPING_USER");
        for (ChatTypingHandler handler : mHandlers) {
            handler.handleTyping(topic, userId);
        }
    }
}
