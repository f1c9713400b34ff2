package team.uplink.app.model.objects.enums;

/**
 * Integer code of UserProfileResponse's gender, the int the profile broadcast carries. MALE, FEMALE and
 * OTHER are UserUtils.Gender's "m", "f" and "o"; a missing or unknown code gives UNKNOWN.
 */
public enum Gender {

    UNKNOWN(0),
    MALE(1),
    FEMALE(2),
    OTHER(3);

    private int mValue;

    Gender(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static Gender fromInteger(int value) {
        switch (value) {
            case 0:
                return UNKNOWN;
            case 1:
                return MALE;
            case 2:
                return FEMALE;
            case 3:
                return OTHER;
        }
        return UNKNOWN;
    }
}
