/*
 * Enumerates poll kinds with one-letter JSON names and integer codes.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum PollType {

    @SerializedName("y")
    YES_NO(0),
    @SerializedName("m")
    MULTI(1),
    @SerializedName("r")
    RATING(2),
    @SerializedName("o")
    OPEN(3);

    private int mValue;

    PollType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Turns an integer code into a poll type; unknown codes fall back to YES_NO, the same type a
     * new Opinion starts with.
     */
    public static PollType fromInteger(int value) {
        switch (value) {
            case 0:
                return YES_NO;
            case 1:
                return MULTI;
            case 2:
                return RATING;
            case 3:
                return OPEN;
        }
        return YES_NO;
    }

}
