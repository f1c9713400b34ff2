/*
 * Asks for the user's own forms; the only payload is the inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.form;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class MyForms extends BaseIdMessage {
    public MyForms(long id) {
        super(id);
    }
}
