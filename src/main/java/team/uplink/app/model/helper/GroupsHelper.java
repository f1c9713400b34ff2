/*
 * Utility functions for chat groups: reading a GroupType from a topic string, building derived
 * topic strings, extracting id and topic lists, and producing display titles. Title helpers read
 * the current user from MyUserManager and member or owner records from DbManager. The one-argument
 * overloads look up the owner themselves, except for ONE_ON_ONE, which needs none, and delegate to
 * the two-argument forms. insertUpdateMessages compares a stored Group with an incoming title,
 * owner and member ids and writes one local admin message per change it finds, raising the group's
 * notification counter when the stored owner is not the current user.
 */
package team.uplink.app.model.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.AdminPeerGroupIf;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;

public class GroupsHelper {

    /**
     * Separator placed between a PEER group's title and its owner's name.
     */
    private static final String PEER_GROUP_FILLER = " ";

    public static GroupType getGroupType(String topic) {
        // The type letter sits at index 2, after the first two characters; for topic "abn123" the
        // char 'n' gives NEWS. Any unlisted letter falls back to TAG, and a topic shorter than
        // three characters makes charAt throw StringIndexOutOfBoundsException.
        int length = "XX".length();

        switch (String.valueOf(topic.charAt(length))) {
            case "g":
                return GroupType.TAG;
            case "h":
                return GroupType.USER;
            case "o":
                return GroupType.OPINION;
            case "n":
                return GroupType.NEWS;
            case "a":
                return GroupType.APPLICATION;
            default:
                return GroupType.TAG;
        }
    }

    /**
     * Prefixes the topic with "c/p/", so "abc" becomes "c/p/abc".
     */
    public static String getClientReceiveTopic(String topic) {
        return "c/p/" + topic;
    }

    /**
     * Ids come out in the order of the input list; an empty list gives an empty result.
     */
    public static List<String> getUserIds(List<User> users) {
        List<String> ids = new ArrayList<>();

        for (User u : users) {
            ids.add(u.getId());
        }

        return ids;
    }

    public static ArrayList<String> getTopics(List<GroupIf> groups) {
        ArrayList<String> topics = new ArrayList<>();

        for (GroupIf g : groups) {
            topics.add(g.getTopic());
        }

        return topics;
    }

    /**
     * Each peer group contributes its peer group id rather than a topic, although the result is
     * named as topics.
     */
    public static ArrayList<String> getAdminPeerGroupTopics(List<AdminPeerGroupIf> peerGroups) {
        ArrayList<String> topics = new ArrayList<>();

        for (AdminPeerGroupIf p : peerGroups) {
            topics.add(p.getPeerGroupId());
        }

        return topics;
    }

    /**
     * Writes local admin messages that describe how a group changed, comparing groupFromDB, the
     * stored state before the update, with the new title, member ids and owner id. groupFromDB
     * must not yet hold the new values, or no difference is found. The checks run in a fixed order
     * (title, owner, removed members, added members), so messages are inserted in that order. Each
     * message names the current user as sender, with DELIVERED status and 0 as the numeric
     * argument.
     */
    public static void insertUpdateMessages(Group groupFromDB, String groupTitle, List<String> members, String ownerId) {
        // The stored title must be non-null here; the title-change text is formatted with the new
        // title.
        if (!groupFromDB.getTitle().equals(groupTitle)) {
            AdminCommMessage adminCommMessage = AdminCommMessage.createNewMessage(groupFromDB.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), String.format(MyApplication.getContext().getString(R.string.changed_group_title), groupTitle), MessageStatus.DELIVERED, 0, AdminMessageType.GROUP_TITLE_CHANGE, null);

            DbManager.getInstance().insertMessage(adminCommMessage);

            // The counter is raised only when the stored owner is someone other than the current
            // user; the same test guards every later increment.
            if (!MyUserManager.getInstance().isMyUserId(groupFromDB.getOwnerId())) {
                NotificationsManager.getInstance().incrementGroupNotification(groupFromDB.getTopic());
            }
        }

        // Owner changes are announced only for USER groups, and only when the new owner is stored
        // locally, because the text needs the owner's name. Unlike the other messages, this one
        // carries no AdminMessageType.
        if (groupFromDB.getGroupType() == GroupType.USER) {
            if (!groupFromDB.getOwnerId().equals(ownerId)) {
                User newOwner = DbManager.getInstance().getUser(ownerId);

                if (newOwner != null) {
                    AdminCommMessage adminCommMessage = AdminCommMessage.createNewMessage(groupFromDB.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), String.format(MyApplication.getContext().getString(R.string.changed_group_owner), newOwner.getName()), MessageStatus.DELIVERED, 0, null, null);

                    DbManager.getInstance().insertMessage(adminCommMessage);

                    if (!MyUserManager.getInstance().isMyUserId(groupFromDB.getOwnerId())) {
                        NotificationsManager.getInstance().incrementGroupNotification(groupFromDB.getTopic());
                    }
                }
            }
        }

        // The new member ids are resolved to User records; the diffs below use List.contains, so
        // they depend on User equality.
        List<User> updatedMembers = DbManager.getInstance().getUsers(members);

        // A member in the stored list but absent from the new list gets a GROUP_USER_REMOVE
        // message that carries the removed user's id.
        for (int i = 0; i < groupFromDB.getMembers().size(); i++) {
            if (!updatedMembers.contains(groupFromDB.getMembers().get(i))) {
                String userName = groupFromDB.getMembers().get(i).getName();
                String message = MyApplication.getContext().getString(R.string.removed_from_group_others);
                AdminCommMessage adminCommMessage = AdminCommMessage.createNewMessage(groupFromDB.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), userName + " " + message, MessageStatus.DELIVERED, 0, AdminMessageType.GROUP_USER_REMOVE, groupFromDB.getMembers().get(i).getId());

                DbManager.getInstance().insertMessage(adminCommMessage);

                if (!MyUserManager.getInstance().isMyUserId(groupFromDB.getOwnerId())) {
                    NotificationsManager.getInstance().incrementGroupNotification(groupFromDB.getTopic());
                }
            }
        }

        // A new member absent from the stored list gets GROUP_USER_ADD; here the counter is raised
        // only for USER groups.
        for (int i = 0; i < updatedMembers.size(); i++) {
            if (!groupFromDB.getMembers().contains(updatedMembers.get(i))) {
                String userName = updatedMembers.get(i).getName();
                String message = MyApplication.getContext().getString(R.string.added_to_group_others);
                AdminCommMessage adminCommMessage = AdminCommMessage.createNewMessage(groupFromDB.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), userName + " " + message, MessageStatus.DELIVERED, 0, AdminMessageType.GROUP_USER_ADD, updatedMembers.get(i).getId());

                DbManager.getInstance().insertMessage(adminCommMessage);

                if (groupFromDB.getGroupType() == GroupType.USER) {
                    if (!MyUserManager.getInstance().isMyUserId(groupFromDB.getOwnerId())) {
                        NotificationsManager.getInstance().incrementGroupNotification(groupFromDB.getTopic());
                    }
                }
            }
        }
    }

    /**
     * ONE_ON_ONE titles come from the members, so no owner lookup is done. Every other type
     * fetches the owner, which is null when that user is not stored locally.
     */
    public static String getGroupTitle(Group group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                return getGroupTitle(group, null);
            default:
                User owner = DbManager.getInstance().getUser(group.getOwnerId());

                return getGroupTitle(group, owner);
        }
    }

    /**
     * For ONE_ON_ONE with an empty title, fixedMembers is a JSON array of ids, and the first id
     * that is not the current user supplies the name, or the id itself when that user is not stored
     * locally. If every id is the current user, the stored title is returned. PEER appends the
     * owner's name when someone else owns it: "Title" + " " + "OwnerName" gives "Title OwnerName".
     */
    public static String getGroupTitle(Group group, User owner) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                // A non-empty stored title always wins for ONE_ON_ONE; the members are consulted
                // only when the title is null or empty.
                if (group.getTitle() == null || group.getTitle().length() == 0) {
                    if (group.getFixedMembers() != null) {
                        Gson gson = new Gson();

                        final Type stringType = new TypeToken<List<String>>() {
                        }.getType();

                        List<String> memberIds = gson.fromJson(group.getFixedMembers(), stringType);

                        for (String memberId : memberIds) {
                            if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                                User user = DbManager.getInstance().getUser(memberId);

                                if (user == null) {
                                    return memberId;
                                }

                                return user.getName();
                            }
                        }
                    }
                }

                return group.getTitle();
            case PEER:
                // The owner suffix needs a non-empty topic and an owner other than the current
                // user; otherwise the plain title is returned.
                if (group.getTopic() != null && group.getTopic().length() > 0) {
                    if (owner != null && !MyUserManager.getInstance().isMyUserId(owner.getId())) {
                        return group.getTitle() + PEER_GROUP_FILLER + owner.getName();
                    }
                }

                return group.getTitle();
            case USER:
            case TAG:
            case OPINION:
            case APPLICATION:
            case NEWS:
            default:
                return group.getTitle();
        }
    }

    /**
     * Follows the same title rules as the Group overload, but GroupIf exposes its fixed members as
     * already parsed ids, so no JSON is read. If every id belongs to the current user, the stored
     * title is returned, even when it is null or empty.
     */
    public static String getGroupTitle(GroupIf group, User owner) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                if (group.getTitle() == null || group.getTitle().length() == 0) {
                    if (group.getFixedMembers() != null) {
                        for (String memberId : group.getFixedMembers()) {
                            if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                                User user = DbManager.getInstance().getUser(memberId);

                                if (user == null) {
                                    return memberId;
                                }

                                return user.getName();
                            }
                        }
                    }
                }

                return group.getTitle();
            case PEER:
                if (group.getTopic() != null && group.getTopic().length() > 0) {
                    if (owner != null && !MyUserManager.getInstance().isMyUserId(owner.getId())) {
                        return group.getTitle() + PEER_GROUP_FILLER + owner.getName();
                    }
                }

                return group.getTitle();
            case USER:
            case TAG:
            case OPINION:
            case APPLICATION:
            case NEWS:
            default:
                return group.getTitle();
        }
    }

    /**
     * Resolves the owner the same way getGroupTitle(Group) does and delegates to the two-argument
     * form; the method writes nothing and only returns a title.
     */
    public static String setGroupTitle(Group group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                return setGroupTitle(group, null);
            default:
                User owner = DbManager.getInstance().getUser(group.getOwnerId());

                return setGroupTitle(group, owner);
        }
    }

    public static String setGroupTitle(GroupIf group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                return setGroupTitle(group, null);
            default:
                User owner = DbManager.getInstance().getUser(group.getOwnerId());

                return setGroupTitle(group, owner);
        }
    }

    /**
     * Differs from getGroupTitle in two ways: ONE_ON_ONE derives the name from the fixed members
     * even when a title is stored, and PEER appends the owner's name without checking the topic.
     */
    public static String setGroupTitle(Group group, User owner) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                Gson gson = new Gson();

                final Type stringType = new TypeToken<List<String>>() {
                }.getType();

                // Parsing runs before the null check. Gson returns null for a null input, and the
                // check below keeps the loop away from that null result.
                List<String> memberIds = gson.fromJson(group.getFixedMembers(), stringType);

                if (group.getFixedMembers() != null) {

                    for (String memberId : memberIds) {
                        if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                            User user = DbManager.getInstance().getUser(memberId);

                            if (user == null) {
                                return memberId;
                            }

                            return user.getName();
                        }
                    }
                }

                return group.getTitle();
            case PEER:
                if (owner != null && !MyUserManager.getInstance().isMyUserId(owner.getId())) {
                    return group.getTitle() + PEER_GROUP_FILLER + owner.getName();
                }
                return group.getTitle();
            case USER:
            case TAG:
            case OPINION:
            case APPLICATION:
            case NEWS:
            default:
                return group.getTitle();
        }
    }

    /**
     * GroupIf counterpart of the method above; it iterates the already parsed fixed member ids.
     */
    public static String setGroupTitle(GroupIf group, User owner) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                if (group.getFixedMembers() != null) {
                    for (String memberId : group.getFixedMembers()) {
                        if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                            User user = DbManager.getInstance().getUser(memberId);

                            if (user == null) {
                                return memberId;
                            }

                            return user.getName();
                        }
                    }
                }

                return group.getTitle();
            case PEER:
                if (owner != null && !MyUserManager.getInstance().isMyUserId(owner.getId())) {
                    return group.getTitle() + PEER_GROUP_FILLER + owner.getName();
                }
                return group.getTitle();
            case USER:
            case TAG:
            case OPINION:
            case APPLICATION:
            case NEWS:
            default:
                return group.getTitle();
        }
    }

    /**
     * Returns a string resource id for a list section heading. ONE_ON_ONE and PEER each have their
     * own, and every other type shares group_chats.
     */
    public static int getGroupTypeName(GroupType groupType) {
        switch(groupType) {
            case ONE_ON_ONE:
                return R.string.one_on_one_chats;
            case PEER:
                return R.string.peer_groups;
            case USER:
            case TAG:
            case OPINION:
            case APPLICATION:
            case NEWS:
            default:
                return R.string.group_chats;
        }
    }

    /**
     * USER and TAG count as one section, so (USER, TAG) gives true; every other type matches only
     * itself, so (NEWS, OPINION) gives false.
     */
    public static boolean isSameSection(GroupType groupType, GroupType newGroupType) {
        switch(groupType) {
            case USER:
            case TAG:
                if (newGroupType == GroupType.TAG || newGroupType == GroupType.USER) {
                    return true;
                }
                return false;
            case OPINION:
            case APPLICATION:
            case NEWS:
            case ONE_ON_ONE:
            case PEER:
            default:
                if (groupType == newGroupType) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Joins the two values with a slash: topic "t1" and user "u9" give "t1/u9".
     */
    public static String getPeerGroupTopic(String topic, String userId) {
        return topic + "/" + userId;
    }
}
