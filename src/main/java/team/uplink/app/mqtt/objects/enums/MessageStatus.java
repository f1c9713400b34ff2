package team.uplink.app.mqtt.objects.enums;

/**
 * Delivery state of a chat message on this device: PENDING (stored, not sent), SIGNED (published),
 * SEALED (acknowledged by the broker or uploaded) and DELIVERED (received from the server).
 */
public enum MessageStatus {

    PENDING(0),
    SIGNED(1),
    SEALED(2),
    DELIVERED(3);

    private int mValue;

    MessageStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static MessageStatus fromInteger(int value) {
        switch (value) {
            case 0:
                return PENDING;
            case 1:
                return SIGNED;
            case 2:
                return SEALED;
            case 3:
                return DELIVERED;
        }
        return PENDING;
    }
}
