package team.uplink.app.mqtt.handler.application;

import team.uplink.app.model.objects.Application;

/**
 * Callback with a newly published application.
 */
public interface ApplicationCreatedHandler {

    void handleApplicationCreated(Application application);
}
