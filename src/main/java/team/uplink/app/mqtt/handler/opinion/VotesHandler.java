/*
 * Callback taking an opinion id together with its list of poll options.
 */
package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.PollOption;

public interface VotesHandler {

    void handleVote(String opinionId, List<PollOption> pollOptions);
}
