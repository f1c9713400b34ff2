package team.uplink.app.model.objects.enums;

/**
 * The same codes as UserUtils.Role. Integer wire code, read by UserRoleDeserializer. Unknown codes,
 * such as the -1 that MyUserManager stores for no role, give null.
 */
public enum UserRole {

    USER(0),
    LITE(1),
    GUEST(2);

    private int mValue;

    UserRole(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static UserRole fromInteger(int value) {
        switch (value) {
            case 0:
                return USER;
            case 1:
                return LITE;
            case 2:
                return GUEST;
        }
        return null;
    }
}
