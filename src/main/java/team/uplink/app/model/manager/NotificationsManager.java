package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;

/**
 * Class that manages lengths of notifications lists and group and their chats.
 */
public class NotificationsManager {

    /**
     * Created lazily by getInstance on first use and kept for the life of the process; every
     * method below works on this one instance.
     */
    private static NotificationsManager sNotificationsManager;

    /**
     * Lies outside the counts array, so only getNotifications accepts it, as the sum of
     * applications and pinboard counts. Passing it to addNotification throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int OVERVIEW_INDEX = 100;
    public static final int OPINIONS_INDEX = 1;
    public static final int NEWS_INDEX = 2;
    public static final int GROUPS_INDEX = 3;
    public static final int APPLICATIONS_INDEX = 4;
    public static final int PINBOARDS_INDEX = 5;
    /**
     * Array size; slots run 0 to 5. Slot 0 and the groups slot have no preference key and live
     * only in memory.
     */
    private static final int INDEX_COUNT = 6;

    private static final String OPINIONS_KEY = "notification_opinions_count";
    private static final String NEWS_KEY = "notification_news_count";
    private static final String GROUPS_KEY = "notification_groups_count";
    private static final String APPLICATIONS_KEY = "notification_applications_count";
    private static final String PINBOARDS_KEY = "notification_pinboards_count";

    private int[] mNotificationsCounts;
    private SharedPreferences mPrefs;

    public static NotificationsManager getInstance() {
        if (sNotificationsManager == null) {
            sNotificationsManager = new NotificationsManager();
        }

        return sNotificationsManager;
    }

    private NotificationsManager() {
        // Only four slots are restored from preferences. Group counts come from the database, so
        // the groups slot starts at 0.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        mNotificationsCounts = new int[INDEX_COUNT];
        mNotificationsCounts[OPINIONS_INDEX] = mPrefs.getInt(OPINIONS_KEY, 0);
        mNotificationsCounts[NEWS_INDEX] = mPrefs.getInt(NEWS_KEY, 0);
        mNotificationsCounts[APPLICATIONS_INDEX] = mPrefs.getInt(APPLICATIONS_KEY, 0);
        mNotificationsCounts[PINBOARDS_INDEX] = mPrefs.getInt(PINBOARDS_KEY, 0);
    }

    /**
     * Sets notification's count for particular mode.
     *
     * @param count    new count of items to be displayed
     * @param modeType type of mode of opened fragment, for example
     *                 {@link NotificationsManager#OPINIONS_INDEX} or
     *                 {@link NotificationsManager#NEWS_INDEX}
     */

    private void setNotifications(int count, int modeType) {
        // Types outside 0 to 5, OVERVIEW_INDEX included, change nothing and skip the badge update.
        if (modeType >= 0 && modeType < mNotificationsCounts.length) {
            mNotificationsCounts[modeType] = count;

            SharedPreferences.Editor editor = mPrefs.edit();

            // GROUPS_INDEX and 0 pass the range check but match no case, so their value stays in
            // memory only and is lost on restart.
            switch (modeType) {

                case OPINIONS_INDEX:
                    editor.putInt(OPINIONS_KEY, count);

                    break;

                case NEWS_INDEX:
                    editor.putInt(NEWS_KEY, count);

                    break;

                case APPLICATIONS_INDEX:
                    editor.putInt(APPLICATIONS_KEY, count);

                    break;

                case PINBOARDS_INDEX:
                    editor.putInt(PINBOARDS_KEY, count);

                    break;
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            // The launcher badge shows the overall total, recomputed after every change.
            ShortcutBadger.applyCount(MyApplication.getContext(), getOverallNotificationCount());
        }
    }

    /**
     * Resets notifications for particular mode.
     *
     * @param modeType type of mode
     */

    public void resetNotifications(int modeType) {
        setNotifications(0, modeType);
    }

    /**
     * Resets opinion and news notifications.
     */

    public void resetAllNotifications() {
        // Only opinions and news are cleared; applications, pinboard and group counts keep their
        // values.
        mNotificationsCounts[OPINIONS_INDEX] = 0;
        mNotificationsCounts[NEWS_INDEX] = 0;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(OPINIONS_KEY, 0);
        editor.putInt(NEWS_KEY, 0);
        editor.apply();
        ShortcutBadger.applyCount(MyApplication.getContext(), getOverallNotificationCount());
    }

    /**
     * Increases or creates particular notification.
     *
     * @param type type of notification, for example opinion, news or group
     */

    public void addNotification(int type) {

        // No range check here. type must be 0 to 5, or this throws ArrayIndexOutOfBoundsException
        // before anything is saved.
        ++mNotificationsCounts[type];

        SharedPreferences.Editor editor = mPrefs.edit();

        switch (type) {

            case OPINIONS_INDEX:
                editor.putInt(OPINIONS_KEY, mNotificationsCounts[type]);

                break;

            case NEWS_INDEX:
                editor.putInt(NEWS_KEY, mNotificationsCounts[type]);

                break;

            case APPLICATIONS_INDEX:
                editor.putInt(APPLICATIONS_KEY, mNotificationsCounts[type]);
                break;

            case PINBOARDS_INDEX:
                editor.putInt(PINBOARDS_KEY, mNotificationsCounts[type]);
                break;
        }

        editor.apply();

        ShortcutBadger.applyCount(MyApplication.getContext(), getOverallNotificationCount());
    }

    /**
     * Which notifications want to be obtained.
     *
     * @param type one type of this: OPINIONS_INDEX, NEWS_INDEX, GROUPS_INDEX, APPLICATIONS_INDEX,
     *             PINBOARDS_INDEX or OVERVIEW_INDEX
     */
    public String getNotifications(int type) {
        // Unknown types keep count at 0, so they render as the empty value.
        int count = 0;

        switch (type) {

            case OPINIONS_INDEX:
            case NEWS_INDEX:
                count = mNotificationsCounts[type];

                break;

            case GROUPS_INDEX:
                count = getGroupNotificationSum();

                break;

            case APPLICATIONS_INDEX:
            case PINBOARDS_INDEX:
                count = mNotificationsCounts[type];

                break;

            case OVERVIEW_INDEX:
                // Example: 3 applications and 4 pinboard items give 7. Opinions, news and group
                // messages are not included.
                count = mNotificationsCounts[APPLICATIONS_INDEX] + mNotificationsCounts[PINBOARDS_INDEX];

                break;
        }

        // Zero shows the empty_value string and 1 to 99 show as digits. Anything above, say 150,
        // shows the ninety_nine_plus string.
        if (count == 0) {
            return MyApplication.getContext().getString(R.string.empty_value);

        } else if (count > 99) {
            return MyApplication.getContext().getString(R.string.ninety_nine_plus);
        }

        return String.valueOf(count);
    }

    /**
     * Same lookup as getNotifications but without formatting or capping. OVERVIEW_INDEX and
     * unknown types return 0.
     */
    public int getNotificationsInt(int type) {
        int count = 0;

        switch (type) {

            case OPINIONS_INDEX:
            case NEWS_INDEX:
                count = mNotificationsCounts[type];

                break;

            case GROUPS_INDEX:
                count = getGroupNotificationSum();

                break;

            case APPLICATIONS_INDEX:
            case PINBOARDS_INDEX:
                count = mNotificationsCounts[type];

                break;
        }

        return count;
    }

    /**
     * Tests if notifications or unread chat messages exists.
     *
     * @param modeType type of notification, for example opinion, news or group
     * @return {@code true} if notification of particular type or unread messages exist,
     * {@code false} otherwise
     */
    public boolean doNotificationsExist(int modeType) {
        switch (modeType) {
            case OPINIONS_INDEX:
            case NEWS_INDEX:
                // Any non-zero value, negative included, counts as existing.
                return mNotificationsCounts[modeType] != 0;

            case GROUPS_INDEX:
                return getGroupNotificationSum() != 0;

            case APPLICATIONS_INDEX:
            case PINBOARDS_INDEX:
                return mNotificationsCounts[modeType] != 0;
        }

        // Unknown types and OVERVIEW_INDEX report no notifications.
        return false;
    }

    /**
     * Adds one to group's unread messages.
     *
     * @param groupId id of group
     */
    public void incrementGroupNotification(String groupId) {

        // User group
        Group group = DbManager.getInstance().getGroup(groupId);

        // A user group is checked first. Only if none exists is the id treated as an
        // administration peer group detail.
        if (group != null) {
            group.setMessageCount(group.getMessageCount() + 1);
            DbManager.getInstance().insertGroup(group);

        } else {
            // Administration group

            String peerGroupId = DbManager.getInstance().getPeerGroupId(groupId);

            if (peerGroupId != null) {
                AdminPeerGroupDetail peerGroupDetail = DbManager.getInstance().getAdminPeerGroupDetail(groupId);
                peerGroupDetail.setMessageCount(peerGroupDetail.getMessageCount() + 1);
                DbManager.getInstance().insertAdminPeerGroupDetail(peerGroupId, peerGroupDetail);

                // The parent peer group's count is raised by the same step, so it keeps pace with
                // its details.
                PeerGroup peerGroup = DbManager.getInstance().getAdminPeerGroup(peerGroupId);

                if (peerGroup != null) {
                    peerGroup.setMessageCount(peerGroup.getMessageCount() + 1);
                    DbManager.getInstance().insertAdminPeerGroup(peerGroup);
                }
            }
        }

        // Runs even when the id matched neither kind of group.
        ShortcutBadger.applyCount(MyApplication.getContext(), getOverallNotificationCount());
    }

    /**
     * Sets number of particular group's unread messages.
     *
     * @param groupId group id
     * @param count   number of unread messages
     */
    public void setGroupNotification(String groupId, int count) {

        Group group = DbManager.getInstance().getGroup(groupId);

        if (group != null) {
            group.setMessageCount(count);
            DbManager.getInstance().insertGroup(group);

        } else {

            String peerGroupId = DbManager.getInstance().getPeerGroupId(groupId);

            if (peerGroupId != null) {
                AdminPeerGroupDetail peerGroupDetail = DbManager.getInstance().getAdminPeerGroupDetail(groupId);
                // Detail and parent peer group are both set to count itself.
                peerGroupDetail.setMessageCount(count);
                DbManager.getInstance().insertAdminPeerGroupDetail(peerGroupId, peerGroupDetail);

                PeerGroup peerGroup = DbManager.getInstance().getAdminPeerGroup(peerGroupId);

                if (peerGroup != null) {
                    peerGroup.setMessageCount(count);
                    DbManager.getInstance().insertAdminPeerGroup(peerGroup);
                }
            }
        }

        ShortcutBadger.applyCount(MyApplication.getContext(), getOverallNotificationCount());
    }

    /**
     * Gets number of all unread group messages.
     *
     * @return sum of all unread messages
     */
    private int getGroupNotificationSum() {
        return DbManager.getInstance().getGroupNotificationSum();
    }

    /**
     * Gets number of particular group unread messages.
     *
     * @param groupId id of group
     * @return {@code >= 0} sum of all unread messages in
     * particular group, {@code <0} if not available
     */
    public int getGroupNotificationCount(String groupId) {

        Group group = DbManager.getInstance().getGroup(groupId);

        if (group != null) {
            return group.getMessageCount();

        } else {

            String peerGroupId = DbManager.getInstance().getPeerGroupId(groupId);

            if (peerGroupId != null) {
                AdminPeerGroupDetail peerGroupDetail = DbManager.getInstance().getAdminPeerGroupDetail(groupId);

                if (peerGroupDetail != null) {
                    return peerGroupDetail.getMessageCount();
                }
            }
        }

        // -1 means the id matched no user group and no peer group detail; 0 means a known group
        // with no unread messages.
        return -1;
    }

    /**
     * Gets a number of all notifications including chats.
     *
     * @return sum of all notifications
     */
    private int getOverallNotificationCount() {
        // Example: 5 unread group messages, 2 opinions and 1 news give 8. Every array slot is
        // added, the groups slot and slot 0 included.
        int count = getGroupNotificationSum();

        for (int notificationsCount : mNotificationsCounts) {
            count += notificationsCount;
        }

        return count;
    }
}
