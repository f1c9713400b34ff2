/*
 * Fans out an application-created broadcast. It reads the application topic from the intent, loads
 * that Application from DbManager and passes it to each registered handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.ApplicationCreatedHandler;

/**
 * Receiver for receiving Create Application event.
 */
public class ApplicationCreatedReceiver extends BroadcastReceiver {

    private List<ApplicationCreatedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(ApplicationCreatedHandler handler) {
        // The contains check keeps each handler in the list at most once, so registering it twice
        // still gives one callback per broadcast.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(ApplicationCreatedHandler handler) {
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
        // On an ordered broadcast this stops delivery to lower-priority receivers. It runs before
        // the lookup, so the broadcast is stopped even when no application is found.
        this.abortBroadcast();
        String applicationTopic = intent.getExtras().getString("CREATE_APPLICATION_TOPIC");
        Application application = DbManager.getInstance().getApplicationWithTopic(applicationTopic);
        if (application == null) {
            return;
        }
        // Notify interested handlers
        for (ApplicationCreatedHandler handler : mHandlers) {
            handler.handleApplicationCreated(application);
        }
    }
}
