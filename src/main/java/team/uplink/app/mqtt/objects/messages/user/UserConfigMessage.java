/*
 * Request that bundles a custom-links value with its etag and six booleans, each under a
 * single-letter key, plus an id passed to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UserConfigMessage extends BaseIdMessage {
    @SerializedName("e")
    private String mCustomLinksEtag;
    @SerializedName("j")
    private JsonElement mCustomLinksElement;
    @SerializedName("n")
    private boolean mNext;
    @SerializedName("v")
    private boolean mPrevious;
    @SerializedName("x")
    private boolean mTerminated;
    @SerializedName("g")
    private boolean mTags;
    @SerializedName("u")
    private boolean mUsers;
    @SerializedName("a")
    private boolean mAll;

    /**
     * The id comes first here, while the other BaseIdMessage requests take it last; the six
     * booleans share one type, so swapping two of them still compiles and sends the wrong flags.
     */
    public UserConfigMessage(long id, String customLinksEtag, JsonElement customLinksElement,
                             boolean next, boolean previous, boolean terminated, boolean tags,
                             boolean users, boolean all) {
        super(id);
        mCustomLinksEtag = customLinksEtag;
        mCustomLinksElement = customLinksElement;
        mNext = next;
        mPrevious = previous;
        mTerminated = terminated;
        mTags = tags;
        mUsers = users;
        mAll = all;
    }
}
