/*
 * Callback receiving an opinion id and the option already selected there.
 */
package team.uplink.app.mqtt.handler.opinion;

public interface AlreadyVotedHandler {

    void handleAlreadyVoted(String opinionId, int selectedOption);
}
