/*
 * Answer of type MESSAGE_FORWARDED that carries only a status and the echoed request id. The
 * forwarded message itself is not included.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class ForwardMessageResponse extends ResponseWithStatusCodeAndIdMessage {
    public ForwardMessageResponse(StatusCode statusCode, long id) {
        super(MessageType.MESSAGE_FORWARDED, statusCode, id);
    }
}
