package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;

/**
 * Receiver for receiving Application Updated event.
 */
public class ApplicationUpdatedReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order, with no duplicates, as judged by equals.
     */
    private List<ApplicationUpdatedHandler> mHandlers = new ArrayList<>();

    /**
     * Adds handler, which should be invoked on this broadcast
     *
     * @param handler
     */
    public void registerHandler(ApplicationUpdatedHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removes handler from this broadcast
     *
     * @param handler
     */
    public void unregisterHandler(ApplicationUpdatedHandler handler) {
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
        // Consumed before the lookup, so this happens even when the topic matches nothing.
        this.consumeBroadcast();
        // The intent must carry extras holding UPDATE_APPLICATION_TOPIC.
        String applicationTopic = intent.getExtras().getString("UPDATE_APPLICATION_TOPIC");
        Application application = DbManager.getInstance().getApplicationWithTopic(applicationTopic);
        // An unknown topic ends the call here, and no handler sees it.
        if (application == null) {
            return;
        }
        // Notify interested handlers
        for (ApplicationUpdatedHandler handler : mHandlers) {
            handler.handleApplicationUpdated(application);
        }
    }
}
