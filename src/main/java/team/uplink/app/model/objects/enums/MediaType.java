/*
 * Enumerates media kinds with both a one-letter JSON name and an integer code, and converts either
 * form back to a constant.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum MediaType {

    @Expose
    @SerializedName("i")
    IMAGE(0),
    @Expose
    @SerializedName("v")
    VIDEO(1),
    @Expose
    @SerializedName("f")
    FILE(2);

    private int mValue;

    MediaType(int value) {
        mValue = value;
    }

    /**
     * Codes outside 0 to 2 fall back to IMAGE.
     */
    public static MediaType fromInteger(int value) {
        switch (value) {
            case 0:
                return IMAGE;
            case 1:
                return VIDEO;
            case 2:
                return FILE;
        }
        return IMAGE;
    }

    /**
     * Reads the one-letter form; unknown letters give IMAGE, and a null argument throws
     * NullPointerException from the string switch.
     */
    public static MediaType fromString(String mediaType) {
        switch (mediaType) {
            case "i":
                return IMAGE;
            case "v":
                return VIDEO;
            case "f":
                return FILE;
        }
        return IMAGE;
    }

    /**
     * Gives the letter form, matching the SerializedName names; any constant other than IMAGE or
     * VIDEO yields f.
     */
    public static String getValue(MediaType mediaType) {
        switch (mediaType) {
            case IMAGE:
                return "i";
            case VIDEO:
                return "v";
            default:
                return "f";
        }
    }

    /**
     * The instance getValue returns the integer code, unlike the static overload above that
     * returns the letter.
     */
    public int getValue() {
        return mValue;
    }
}
