package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.group.RemovedUsersFromGroupHandler;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;

/**
 * Implementation of Local Broadcast Receiver for Removed Users From Group event.
 */
public class RemovedUsersFromGroupReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order. A duplicate, as judged by equals, is ignored by
     * registerHandler.
     */
    private List<RemovedUsersFromGroupHandler> mHandlers = new ArrayList<>();

    /**
     * Adds handler, which should be invoked on this broadcast
     *
     * @param handler
     */
    public void registerHandler(RemovedUsersFromGroupHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removes handler from this broadcast
     *
     * @param handler
     */
    public void unregisterHandler(RemovedUsersFromGroupHandler handler) {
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
        this.consumeBroadcast();

        Bundle extras = intent.getExtras();
        String topic = extras.getString("GROUP_REMOVED_USER_TOPIC");
        // Bundle.getBoolean returns false when the key is absent.
        boolean self = extras.getBoolean("GROUP_REMOVED_USER_SELF");
        List<User> users = DbManager.getInstance().getUsers(extras.getStringArrayList("GROUP_REMOVED_USER_USERS"));
        // The stored message under this id must be an AdminCommMessage, or the cast throws
        // ClassCastException. A null result passes the cast unchanged.
        AdminCommMessage commMessage = (AdminCommMessage) DbManager.getInstance().getMessage(extras.getString("GROUP_REMOVED_USER_MSG_ID"));

        // Without the message no handler is notified, even though the topic and users were already
        // read.
        if (commMessage != null) {
            for (RemovedUsersFromGroupHandler handler : mHandlers) {
                handler.handleRemovedUsersFromGroup(topic, self, users, commMessage);
            }
        }
    }
}
