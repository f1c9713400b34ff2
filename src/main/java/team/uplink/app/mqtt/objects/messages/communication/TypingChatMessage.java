package team.uplink.app.mqtt.objects.messages.communication;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * The row the chat adapters show while another user is typing; it is never stored or sent.
 */
public class TypingChatMessage extends CommMessage {

    public TypingChatMessage() {
        super(MessageType.TYPING, null, null, null, null, null, 0, null, null, 0, null);
    }
}
