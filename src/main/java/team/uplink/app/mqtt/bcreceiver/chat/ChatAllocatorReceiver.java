/*
 * Keeps an ordered list of chat history handlers and, for each broadcast, reads a topic string and
 * a message count and calls the handlers in registration order with both.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;

/**
 * Delivers the topic and size of a stored page of chat history to every ChatAllocatorHandler.
 */
public class ChatAllocatorReceiver extends LocalBroadcastReceiver {

    private List<ChatAllocatorHandler> mHandlers = new ArrayList<>();

    public void registerHandler(ChatAllocatorHandler handler) {
        // Duplicates by equals are skipped, so one handler is never called twice for a page.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(ChatAllocatorHandler handler) {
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
        String topic = intent.getStringExtra("CHAT_ALLOCATOR_TOPIC");
        // An absent count reads as 0, so handlers see the same value for an empty page as for a
        // broadcast that left the count out.
        int messageCount = intent.getIntExtra("CHAT_ALLOCATOR_COUNT", 0);
        for (ChatAllocatorHandler handler : mHandlers) {
            handler.handleChatAllocatorMessage(topic, messageCount);
        }
    }
}
