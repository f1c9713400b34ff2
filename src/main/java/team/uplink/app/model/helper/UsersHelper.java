package team.uplink.app.model.helper;

import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.User;

public class UsersHelper {

    /**
     * For example, "alice" becomes "u/p/alice".
     */
    public static String getUserReceiveTopic(String userId) {
        return "u/p/" + userId;
    }

    public static String getClientReceiveTopic(String clientId) {
        return GroupsHelper.getClientReceiveTopic(clientId);
    }

    public static List<String> getUserIds(List<User> users) {
        return GroupsHelper.getUserIds(users);
    }

    public static List<User> getUsers(List<String> userIds) {
        return OpinionsHelper.getUsers(userIds);
    }

    /**
     * Falls back to the id when that user is not stored locally.
     */
    public static String getUsername(String userId) {
        User user = DbManager.getInstance().getUser(userId);
        return user == null ? userId : user.getName();
    }

    /**
     * The app keeps no list of blocked users: reporting a user only tells the server. So no one is
     * blocked here.
     */
    public static boolean isUserBlocked(String userId) {
        return false;
    }
}
