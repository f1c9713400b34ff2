/*
 * Keeps an ordered list of status handlers and, for each broadcast, reads a ConnectionStatus and a
 * text message and passes the pair to the handlers in registration order. ConnectionStatusReceiver
 * extends this class without changing it, so both behave the same.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Delivers changes of the service's broker connection to every StatusHandler.
 */
public class StatusReceiver extends LocalBroadcastReceiver {

    private List<StatusHandler> mHandlers = new ArrayList<>();

    public void registerHandler(StatusHandler handler) {
        // A handler already present by equals is not added again, so it gets each status once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(StatusHandler handler) {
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
        // A missing status extra becomes null through the cast, and a missing message is null too;
        // handlers must cope with either.
        MqttUtils.ConnectionStatus status = (MqttUtils.ConnectionStatus) intent.getSerializableExtra("STATUS_CONNECTION");
        String message = intent.getStringExtra("STATUS_MESSAGE");
        for (StatusHandler handler : mHandlers) {
            handler.handleStatus(status, message);
        }
    }
}
