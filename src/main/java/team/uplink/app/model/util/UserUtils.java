/*
 * Defines the 'u_'-prefixed string keys for user attributes, one-letter codes for UserCrime and
 * Gender values, and a filter that removes a fixed set of account ids from a user list.
 */
package team.uplink.app.model.util;

import java.util.List;

import team.uplink.app.model.objects.User;

public class UserUtils {

    public static final String USER_ID = "u_user_id";
    public static final String USERNAME = "u_name";
    public static final String ROLE = "u_role";
    public static final String ANONYMITY_PIN = "u_anonymity_pin";
    public static final String CONNECTED = "u_connected";
    public static final String LOGGED_IN = "u_logged_in";
    public static final String CLIENT_ID = "u_client_id";
    public static final String TOKEN = "u_token";
    public static final String SUGGESTIONS_TOKEN = "u_suggestions_token";
    public static final String GENDER = "u_gender";
    public static final String DEPARTMENT = "u_department";
    public static final String DATE_OF_BIRTH = "u_dob";
    public static final String SITE = "u_site";
    public static final String POSITION = "u_position";
    public static final String BASIC_DATA_SUBSCRIBED = "u_basic_data_sub";

    private class Role {

        public static final int USER = 0;
        public static final int LITE = 1;
        public static final int GUEST = 2;

    }

    public class UserCrime {

        public static final String SPAM = "s";
        public static final String INAPPROPRIATE = "i";

    }

    public class Gender {

        public static final String MALE = "m";
        public static final String FEMALE = "f";
        public static final String OTHER = "o";

    }

    private class UserStatus {

        public static final String ONLINE = "o";
        public static final String OFFLINE = "x";
        public static final String TYPING = "t";

    }

    /**
     * Removes in place every user whose id matches one of four fixed ids, ignoring case, and
     * returns the same list. After a removal, the next element shifts down to index i, so i--
     * makes the loop check it. For ids [ADMIN, x], ADMIN is removed at i=0, i goes to -1 then 0,
     * and x is checked. The list must be mutable, and a user with a null id throws.
     */
    public static List<User> filterUsers(List<User> users) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getId().equalsIgnoreCase("admin") || users.get(i).getId().equalsIgnoreCase("max.mustermann") || users.get(i).getId().equalsIgnoreCase("markus.mustermann") || users.get(i).getId().equalsIgnoreCase("erika.musterfrau")) {
                users.remove(i);
                i--;
            }
        }
        return users;
    }

}
