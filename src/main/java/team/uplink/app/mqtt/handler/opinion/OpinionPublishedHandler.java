/*
 * Callback taking one Opinion object through handleOpinionPublished.
 */
package team.uplink.app.mqtt.handler.opinion;

import team.uplink.app.model.objects.Opinion;

public interface OpinionPublishedHandler {

    void handleOpinionPublished(Opinion opinion);
}
