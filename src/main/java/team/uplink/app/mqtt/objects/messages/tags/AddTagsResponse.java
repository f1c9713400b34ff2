/*
 * Carries no data of its own: only MessageType.ADD_TAGS and the given status code, set through the
 * superclass.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class AddTagsResponse extends ResponseWithStatusCodeMessage {
    public AddTagsResponse(StatusCode statusCode) {
        super(MessageType.ADD_TAGS, statusCode);
    }
}
