package team.uplink.app.model.helper;

/**
 * Whether a chat screen is in front.
 */
public class ShareHelper {

    private static boolean sInMessagingActivity;

    public static void setInMessagingActivity(boolean inMessagingActivity) {
        sInMessagingActivity = inMessagingActivity;
    }
}
