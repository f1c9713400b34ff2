/*
 * Enumerates link kinds, each with a one-letter JSON name used by Gson and a separate integer
 * code.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum CustomLinkType {

    @SerializedName("d")
    DATA(0),
    @SerializedName("c")
    CHAT(1),
    @SerializedName("n")
    NEWS(2),
    @SerializedName("p")
    PINBOARD(3);

    private int mValue;

    CustomLinkType(int value) {
        mValue = value;
    }

    /**
     * Maps an integer code back to its constant; any code outside 0 to 3, such as 7, falls back to
     * NEWS.
     */
    public static CustomLinkType fromInteger(int value) {
        switch (value) {
            case 0:
                return DATA;
            case 1:
                return CHAT;
            case 2:
                return NEWS;
            case 3:
                return PINBOARD;
        }
        return NEWS;
    }

    public int getValue() {
        return mValue;
    }
}
