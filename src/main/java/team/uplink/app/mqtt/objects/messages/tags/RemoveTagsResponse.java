/*
 * Data-free response: only MessageType.REMOVE_TAGS and the given status code, both set through the
 * superclass constructor.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class RemoveTagsResponse extends ResponseWithStatusCodeMessage {
    public RemoveTagsResponse(StatusCode statusCode) {
        super(MessageType.REMOVE_TAGS, statusCode);
    }
}
