/*
 * Turns a JSON list of applications carried in a local broadcast into Application objects and
 * hands the whole list to every registered handler. onReceive parses the JSON into ApplicationIf
 * items with Gson. It maps each item to an Application whose tags come from TagsHelper and whose
 * state is resolved through DbManager, then calls the handlers in registration order. The
 * register, unregister and clear methods edit the handler list that onReceive reads.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.GetApplicationsHandler;
import team.uplink.app.mqtt.objects.ApplicationIf;

/**
 * Implementation of Local Broadcast Receiver for Get Applications event.
 */
public class GetApplicationsReceiver extends LocalBroadcastReceiver {

    private List<GetApplicationsHandler> mHandlers = new ArrayList<>();

    /**
     * Adds handler, which should be invoked on this broadcast
     *
     * @param handler
     */
    public void registerHandler(GetApplicationsHandler handler) {
        // Duplicates are ignored, so each handler is called at most once per broadcast.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removes handler from this broadcast
     *
     * @param handler
     */
    public void unregisterHandler(GetApplicationsHandler handler) {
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

        String json = intent.getExtras().getString("GET_APPLICATIONS_JSON");
        // The anonymous TypeToken subclass keeps the generic List<ApplicationIf> type past
        // erasure, so Gson builds ApplicationIf elements rather than generic maps.
        Type mqttApplicationsListType = new TypeToken<List<ApplicationIf>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        List<ApplicationIf> applicationsMqtt = gson.fromJson(json, mqttApplicationsListType);
        List<Application> applications = new ArrayList<>();

        // The order of the JSON array is kept. An empty array "[]" yields an empty list, and the
        // handlers are still called with it.
        for (ApplicationIf mqttApplication : applicationsMqtt) {
            Application application = new Application(mqttApplication.getTopic(),
                    mqttApplication.getTitle(),
                    mqttApplication.getText(),
                    mqttApplication.getTimestamp(),
                    mqttApplication.getCreator(),
                    mqttApplication.getCreatorName(),
                    TagsHelper.getTags(mqttApplication.getTags(), true),
                    DbManager.getInstance().getApplicationState(mqttApplication.getState())
            );
            applications.add(application);
        }

        // All handlers receive the same list instance, so a change one handler makes to it is seen
        // by the handlers called after it.
        for (GetApplicationsHandler handler : mHandlers) {
            handler.handleApplications(applications);
        }
    }

}
