package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a news item asks its readers to confirm it. JSON carries the letter.
 */
public enum NewsConfirmationType {

    @SerializedName("n")
    NONE(0),

    @SerializedName("c")
    CONFIRM(1);

    private int mValue;

    NewsConfirmationType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static NewsConfirmationType fromInteger(int value) {
        switch (value) {
            case 0:
                return NONE;
            case 1:
                return CONFIRM;
        }
        return NONE;
    }
}
