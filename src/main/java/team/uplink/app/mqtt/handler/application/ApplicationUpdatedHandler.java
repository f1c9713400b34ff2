package team.uplink.app.mqtt.handler.application;

import team.uplink.app.model.objects.Application;

/**
 * Callback with an application that changed.
 */
public interface ApplicationUpdatedHandler {

    void handleApplicationUpdated(Application application);
}
