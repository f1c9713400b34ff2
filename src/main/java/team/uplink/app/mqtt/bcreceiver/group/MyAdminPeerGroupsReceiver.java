package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.MyAdminPeerGroupsHandler;

/**
 * Implementation of Local Broadcast Receiver for My Admin Peer Groups event.
 */
public class MyAdminPeerGroupsReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order. A duplicate, as judged by equals, is ignored by
     * registerHandler.
     */
    private List<MyAdminPeerGroupsHandler> mMyAdminPeerGroupsHandlers = new ArrayList<>();

    /**
     * Adds handler, which should be invoked on this broadcast
     *
     * @param handler
     */
    public void registerHandler(MyAdminPeerGroupsHandler handler) {
        if (!mMyAdminPeerGroupsHandlers.contains(handler)) {
            mMyAdminPeerGroupsHandlers.add(handler);
        }
    }

    /**
     * Removes handler from this broadcast
     *
     * @param handler
     */
    public void unregisterHandler(MyAdminPeerGroupsHandler handler) {
        mMyAdminPeerGroupsHandlers.remove(handler);
    }

    /**
     * Removes handlers from this broadcast
     */
    public void clearHandlers() {
        mMyAdminPeerGroupsHandlers.clear();
    }

    /**
     * Return true, if at least one handler is registered for this receiver.
     * Otherwise - false.
     *
     * @return
     */
    public boolean hasHandlers() {
        return mMyAdminPeerGroupsHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is read from the intent. The broadcast only signals that stored groups should be
        // reloaded.
        this.consumeBroadcast();

        // The same DbManager.getGroups call that MyGroupsReceiver makes. The list is passed on
        // unfiltered.
        List<Group> groups = DbManager.getInstance().getGroups();
        // A null list skips every handler. An empty list is still delivered.
        if (groups != null) {
            for (MyAdminPeerGroupsHandler handler : mMyAdminPeerGroupsHandlers) {
                handler.handleMyAdminPeerGroups(groups);
            }
        }
    }
}
