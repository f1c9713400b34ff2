/*
 * Callback taking a list of Opinion objects through handleOpinionsUpdate.
 */
package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.Opinion;

public interface OpinionsUpdateHandler {

    void handleOpinionsUpdate(List<Opinion> opinions);
}
