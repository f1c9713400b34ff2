package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base of the requests that carry a request id. The server echoes it as "d" in its answer, so an
 * answer with an id >= 0 replies to this client's request, while pushes carry an id below 0.
 */
public abstract class BaseIdMessage {
    @Expose
    @SerializedName("d")
    private long mId;

    public BaseIdMessage(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
