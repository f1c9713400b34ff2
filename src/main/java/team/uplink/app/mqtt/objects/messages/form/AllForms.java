/*
 * Asks for all forms; the only payload is the message id handled by BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.form;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class AllForms extends BaseIdMessage {
    public AllForms(long id) {
        super(id);
    }
}
