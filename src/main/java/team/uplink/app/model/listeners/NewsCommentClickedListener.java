/*
 * Callback for a tap on a news comment, given its topic and type.
 */
package team.uplink.app.model.listeners;

import team.uplink.app.mqtt.objects.enums.MessageType;

public interface NewsCommentClickedListener {

    void onClickedOnNewsComment(String topic, MessageType type);
}
