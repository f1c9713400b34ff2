/*
 * Callback for a tap on a news item, given its topic and type.
 */
package team.uplink.app.model.listeners;

import team.uplink.app.mqtt.objects.enums.MessageType;

public interface BaseNewsClickedListener {

    void onClickedOnNews(String topic, MessageType type);
}
