/*
 * Lists three form request states, each with a fixed int code that getValue returns and
 * fromInteger maps back to the state.
 */
package team.uplink.app.model.objects.enums;

/**
 * Integer wire code, read by FormRequestStateDeserializer.
 */
public enum FormRequestState {

    OPEN(0),
    APPROVED(1),
    REJECTED(2);

    private int mValue;

    FormRequestState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static FormRequestState fromInteger(int value) {
        switch (value) {
            case 0:
                return OPEN;
            case 1:
                return APPROVED;
            case 2:
                return REJECTED;
        }
        // A code outside 0 to 2 maps to OPEN, so fromInteger(5) returns OPEN and never null.
        return OPEN;
    }
}
