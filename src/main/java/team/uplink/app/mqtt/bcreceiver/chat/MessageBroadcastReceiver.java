package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.chat.MessageBroadcastHandler;

/**
 * Implementation of Broadcast Receiver for Message Broadcast event.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {

    /**
     * Handlers in registration order. A handler already present, as judged by equals, is not added
     * twice.
     */
    private List<MessageBroadcastHandler> mHandlers = new ArrayList<>();

    /**
     * Adds handler, which should be invoked on this broadcast
     *
     * @param handler
     */
    public void registerHandler(MessageBroadcastHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removes handler from this broadcast
     *
     * @param handler
     */
    public void unregisterHandler(MessageBroadcastHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * Removes handlers from this broadcast
     */
    public void clearHandlers() {
        mHandlers.clear();
    }

    /**
     * Return true, if at least one handler is registered for this receiver.
     * Otherwise - false.
     *
     * @return
     */
    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops this ordered broadcast from reaching lower-priority receivers before the handlers
        // run.
        this.abortBroadcast();
        Bundle extras = intent.getExtras();
        String topic = extras.getString("MESSAGES_BROADCAST_TOPIC");
        // User ids sent along with the broadcast, resolved to User objects through DbManager.
        ArrayList<String> usersIds = extras.getStringArrayList("MESSAGES_BROADCAST_USERS");
        List<User> users = DbManager.getInstance().getUsers(usersIds);

        // Notify interested handlers
        for (MessageBroadcastHandler handler : mHandlers) {
            handler.handleMessageBroadcast(topic, users);
        }
    }

}
