package team.uplink.app.mqtt.objects.enums;

/**
 * Result of a request. On the wire it is the integer under "s"; StatusCodeDeserializer reads it.
 * NO_CONNECTION is only raised on the device. Unknown codes read as UNKNOWN_ERROR.
 */
public enum StatusCode {

    OK(0),
    UNKNOWN_ERROR(1),
    INVALID_PARAMS(2),
    NO_CONNECTION(3);

    private int mValue;

    StatusCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static StatusCode fromInteger(int value) {
        switch (value) {
            case 0:
                return OK;
            case 1:
                return UNKNOWN_ERROR;
            case 2:
                return INVALID_PARAMS;
            case 3:
                return NO_CONNECTION;
        }
        return UNKNOWN_ERROR;
    }
}
