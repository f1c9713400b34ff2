package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;

/**
 * Implementation of Local Broadcast Receiver for My Groups event.
 */
public class MyGroupsReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order. A duplicate, as judged by equals, is ignored by
     * registerHandler.
     */
    private List<MyGroupsHandler> mMyGroupsHandlers = new ArrayList<>();

    /**
     * Adds handler, which should be invoked on this broadcast
     *
     * @param handler
     */
    public void registerHandler(MyGroupsHandler handler) {
        if (!mMyGroupsHandlers.contains(handler)) {
            mMyGroupsHandlers.add(handler);
        }
    }

    /**
     * Removes handler from this broadcast
     *
     * @param handler
     */
    public void unregisterHandler(MyGroupsHandler handler) {
        mMyGroupsHandlers.remove(handler);
    }

    /**
     * Removes handlers from this broadcast
     */
    public void clearHandlers() {
        mMyGroupsHandlers.clear();
    }

    /**
     * Return true, if at least one handler is registered for this receiver.
     * Otherwise - false.
     *
     * @return
     */
    public boolean hasHandlers() {
        return mMyGroupsHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is read from the intent. The groups are always reloaded from DbManager.
        this.consumeBroadcast();

        List<Group> groups = DbManager.getInstance().getGroups();
        // A null list skips every handler, while an empty list is still passed on.
        if (groups != null) {
            for (MyGroupsHandler handler : mMyGroupsHandlers) {
                handler.handleMyGroups(groups);
            }
        }
    }
}
