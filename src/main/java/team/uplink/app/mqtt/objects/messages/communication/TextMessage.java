/*
 * Plain chat message that fixes the type to TEXT and adds no fields. Every other value, including
 * forwardedFrom, comes from the caller through CommMessage's constructor.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class TextMessage extends CommMessage {

    public TextMessage(String id, String clientId, String userId, String displayName, String topic,
                       long timestamp, String text, MessageStatus status, long updateTimestamp,
                       String forwardedFrom) {
        super(MessageType.TEXT, id, clientId, userId, displayName, topic, timestamp, text, status,
                updateTimestamp, forwardedFrom);
    }
}
