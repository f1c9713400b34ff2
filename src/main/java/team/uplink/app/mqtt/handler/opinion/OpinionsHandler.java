/*
 * Callback taking a list of Opinion objects through handleOpinions.
 */
package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.Opinion;

public interface OpinionsHandler {

    void handleOpinions(List<Opinion> opinions);
}
