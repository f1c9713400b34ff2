/*
 * Answers a local broadcast listing user ids by loading those users from the database and passing
 * the list to every registered handler. The receiver calls consumeBroadcast first, then reads the
 * ids and queries DbManager once. It gives the same list object to each handler in registration
 * order, and a handler is added only if it is not already present.
 */
package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.user.UsersHandler;

public class UsersReceiver extends LocalBroadcastReceiver {

    private List<UsersHandler> mUsersHandlers = new ArrayList<>();

    public void registerHandler(UsersHandler usersHandler) {
        if(!mUsersHandlers.contains(usersHandler)) {
            mUsersHandlers.add(usersHandler);
        }
    }

    public void unregisterHandler(UsersHandler usersHandler) {
        mUsersHandlers.remove(usersHandler);
    }

    public void clearHandlers() {
        mUsersHandlers.clear();
    }

    public boolean hasHandlers() {
        return mUsersHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();
        ArrayList<String> userIds = extras.getStringArrayList("GET_USERS_USERS");
        // One query serves all handlers, so each handler sees the same list instance.
        List<User> users = DbManager.getInstance().getUsers(userIds);

        for(UsersHandler usersHandler : mUsersHandlers) {
            usersHandler.handleUsers(users);
        }
    }
}
