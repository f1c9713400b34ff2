/*
 * Server answer of type APPLICATIONS that carries the applications under "a" and a flag "f", next
 * to the inherited status code. Both values are stored as given. When a reply lacks "f", Gson
 * leaves the boolean at false, so isFiltered then reports false.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.ApplicationIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class GetApplicationsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("f")
    private boolean mFiltered;
    @SerializedName("a")
    private List<ApplicationIf> mApplications;

    public GetApplicationsResponse(boolean filtered, List<ApplicationIf> applications,
                                   StatusCode statusCode) {
        super(MessageType.APPLICATIONS, statusCode);
        mFiltered = filtered;
        mApplications = applications;
    }

    public boolean isFiltered() {
        return mFiltered;
    }

    public List<ApplicationIf> getApplications() {
        return mApplications;
    }
}
