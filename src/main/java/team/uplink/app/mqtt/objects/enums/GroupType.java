package team.uplink.app.mqtt.objects.enums;

/**
 * Integer wire code, read by GroupTypeDeserializer. Unknown codes read as TAG, the same default
 * that GroupsHelper.getGroupType gives an unknown topic.
 */
public enum GroupType {

    TAG(0),
    USER(1),
    OPINION(2),
    NEWS(3),
    APPLICATION(4),
    ONE_ON_ONE(5),
    PEER(6);

    private int mValue;

    GroupType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static GroupType fromInteger(int value) {
        switch (value) {
            case 0:
                return TAG;
            case 1:
                return USER;
            case 2:
                return OPINION;
            case 3:
                return NEWS;
            case 4:
                return APPLICATION;
            case 5:
                return ONE_ON_ONE;
            case 6:
                return PEER;
        }
        return TAG;
    }
}
