package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.OpinionResult;

/**
 * Callback with the results of opinion polls.
 */
public interface OpinionResultsHandler {

    void handleOpinionResults(List<OpinionResult> results);
}
