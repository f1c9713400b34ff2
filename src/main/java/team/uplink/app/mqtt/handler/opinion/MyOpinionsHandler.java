/*
 * Callback taking a list of Opinion objects through handleMyOpinions.
 */
package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.Opinion;

public interface MyOpinionsHandler {

    void handleMyOpinions(List<Opinion> opinions);
}
