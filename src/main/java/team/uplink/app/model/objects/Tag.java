package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * An organisation tag. The parent is the id of the tag above, or null for a root; scope tags
 * decide who sees news, opinions and groups.
 */
public class Tag {
    @SerializedName("i")
    private String mId;
    @SerializedName("n")
    private String mName;
    @SerializedName("p")
    private String mParent;
    @SerializedName("s")
    private boolean mScope;

    public Tag(String id, String name, String parent, boolean scope) {
        mId = id;
        mName = name;
        mParent = parent;
        mScope = scope;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getParent() {
        return mParent;
    }

    public boolean isScope() {
        return mScope;
    }
}
