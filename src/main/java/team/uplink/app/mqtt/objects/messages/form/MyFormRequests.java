/*
 * Asks for the user's own form requests; it carries only the inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.form;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class MyFormRequests extends BaseIdMessage {
    public MyFormRequests(long id) {
        super(id);
    }
}
