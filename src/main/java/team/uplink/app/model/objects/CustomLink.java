/*
 * Holds one typed, titled link whose fields Gson maps to short JSON keys through @SerializedName.
 * equals and hashCode both use the type's getValue() text joined to the title, so hash-based
 * collections agree with equals, while compareTo orders by title alone.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.CustomLinkType;

/**
 * Class representing link object with type
 * (url for webpage, phonenumber, etc.), title and concrete link.
 */
public class CustomLink implements Comparable<CustomLink> {

    /**
     * Custom link's type: for example http, tel, mailto etc.
     */
    @SerializedName("ty")
    private CustomLinkType mType;

    /**
     * Custom link's title.
     */
    @SerializedName("t")
    private String mTitle;

    /**
     * Link.
     */
    @SerializedName("p")
    private String mParam;

    public CustomLink(CustomLinkType type, String title, String param) {
        mType = type;
        mTitle = title;
        mParam = param;
    }

    public CustomLinkType getType() {
        return mType;
    }

    public void setType(CustomLinkType type) {
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getParam() {
        return mParam;
    }

    public void setParam(String param) {
        mParam = param;
    }

    @Override
    public boolean equals(Object other) {
        String thisId = mType.getValue() + mTitle;
        String otherId = ((CustomLink) other).getType().getValue() + ((CustomLink) other).getTitle();

        return thisId.equals(otherId);
    }

    @Override
    public int hashCode() {
        String id = mType.getValue() + mTitle;

        return id.hashCode();
    }

    @Override
    public int compareTo(CustomLink customLink) {
        // Uses String.compareTo, which is case-sensitive, so "Zoo" sorts before "apple"; two links
        // with one title and different types compare as 0.
        return mTitle.compareTo(customLink.getTitle());
    }
}
