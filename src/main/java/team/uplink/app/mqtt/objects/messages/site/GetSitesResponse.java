/*
 * Response of type MessageType.GET_SITES that returns a list of SiteIf under "l" with a status
 * code; it carries no request id, because its base class has none.
 */
package team.uplink.app.mqtt.objects.messages.site;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.SiteIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class GetSitesResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("l")
    private List<SiteIf> mSites;

    public GetSitesResponse(List<SiteIf> sites, StatusCode statusCode) {
        super(MessageType.GET_SITES, statusCode);
        mSites = sites;
    }

    public List<SiteIf> getSites() {
        return mSites;
    }
}
