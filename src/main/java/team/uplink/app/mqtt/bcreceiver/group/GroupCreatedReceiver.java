package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;

/**
 * Implementation of Local Broadcast Receiver for Group Created event.
 */
public class GroupCreatedReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order. A duplicate, as judged by equals, is ignored by
     * registerHandler.
     */
    private List<GroupCreatedHandler> mGroupCreatedHandlers = new ArrayList<>();

    /**
     * Adds handler, which should be invoked on this broadcast
     *
     * @param handler
     */
    public void registerHandler(GroupCreatedHandler handler) {
        if (!mGroupCreatedHandlers.contains(handler)) {
            mGroupCreatedHandlers.add(handler);
        }
    }

    /**
     * Removes handler from this broadcast
     *
     * @param handler
     */
    public void unregisterHandler(GroupCreatedHandler handler) {
        mGroupCreatedHandlers.remove(handler);
    }

    /**
     * Removes handlers from this broadcast
     */
    public void clearHandlers() {
        mGroupCreatedHandlers.clear();
    }

    /**
     * Return true, if at least one handler is registered for this receiver.
     * Otherwise - false.
     *
     * @return
     */
    public boolean hasHandlers() {
        return mGroupCreatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Consumed before the group lookup runs.
        this.consumeBroadcast();
        // The intent must carry extras holding GROUP_CREATE_TOPIC.
        String topic = intent.getExtras().getString("GROUP_CREATE_TOPIC");
        Group group = DbManager.getInstance().getGroup(topic);
        // No null check. Each handler receives whatever getGroup returned for the topic, in
        // registration order.
        for (GroupCreatedHandler handler : mGroupCreatedHandlers) {
            handler.handleGroupCreated(group);
        }
    }
}
