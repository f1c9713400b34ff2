package team.uplink.app.model.objects.enums;

/**
 * What an upload carries: a chat media message or a data file.
 */
public enum UploadType {

    MESSAGE(0),
    DATA(1);

    private int mValue;

    UploadType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static UploadType fromInteger(int value) {
        switch (value) {
            case 0:
                return MESSAGE;
            case 1:
                return DATA;
        }
        return MESSAGE;
    }
}
