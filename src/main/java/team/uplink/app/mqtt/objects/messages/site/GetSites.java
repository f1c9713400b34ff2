/*
 * Request that carries only the numeric id kept by its superclass.
 */
package team.uplink.app.mqtt.objects.messages.site;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetSites extends BaseIdMessage {
    public GetSites(long id) {
        super(id);
    }
}
