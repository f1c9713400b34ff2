/*
 * Keeps the local store, reached through the DbManager singleton, in step with server group data
 * and with the MQTT subscriptions for the same topics. Group lists and admin responses come in and
 * are turned into Group, PeerGroup and detail rows. Incoming messages rewrite only the
 * latest-message fields of the matching row. Deleting a group pairs the store deletion with an
 * unsubscribe from the group's topic. All subscription traffic goes through MqttServiceDelegate
 * with the application context.
 */
package team.uplink.app.model.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.AdminPeerGroupIf;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.group.CreatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Stores groups and admin peer groups, keeps the latest message each one shows, and subscribes to
 * and unsubscribes from their topics. An admin peer group's id is also its topic; its members'
 * conversations are its details, each with its own topic.
 */
public class GroupsManager {

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static GroupsManager sGroupsManager;

    public static GroupsManager getInstance() {
        if (sGroupsManager == null) {
            sGroupsManager = new GroupsManager();
        }
        return sGroupsManager;
    }

    public void insertGroup(Group group) {
        DbManager.getInstance().insertGroup(group);
    }

    /**
     * New groups start with no latest message and no unread messages.
     */
    public void insertGroupsIf(List<GroupIf> groups) {
        // Each GroupIf is stored as its own row, so an empty list stores nothing.
        for (GroupIf group : groups) {
            // The three -1 values fill the latest-message timestamp and image timestamp, and the
            // group starts unmuted. Fixed members are kept as a Gson JSON string, and members are
            // resolved to stored users only when the list is non-null.
            DbManager.getInstance().insertGroup(new Group(group.getTopic(), group.getTitle(),
                    group.getMembers() == null ? null : DbManager.getInstance().getUsers(group.getMembers()),
                    group.getOwnerId(), group.getGroupType(), TagsHelper.getTag(group.getTag()), null, null, -1, 0, -1,
                    group.getFixedMembers() == null ? null : new Gson().toJson(group.getFixedMembers()), false, group.getCustomFields()));
        }
    }

    /**
     * A created group has no unread messages yet, so the count starts at 0, and its detail topics
     * are left for the caller to subscribe.
     */
    public void insertAdminPeerGroup(CreatePeerGroupAdminResponse response) {
        insertAdminPeerGroup(response.getPeerGroupId(), response.getTitle(), response.getGroupType(), TagsHelper.getTag(response.getTag()),
                response.getDetails(), response.getCustomFields(), 0, false);
    }

    public void insertAdminPeerGroupsIf(List<AdminPeerGroupIf> groups) {
        for (AdminPeerGroupIf group : groups) {
            insertAdminPeerGroup(group.getPeerGroupId(), group.getTitle(), group.getGroupType(), TagsHelper.getTag(group.getTag()),
                    group.getDetails(), group.getCustomFields(), 0, false);
        }
    }

    /**
     * Keeps the unread count of the group already stored under this id, because the create
     * response replaces the whole row.
     */
    public void updateAdminPeerGroup(CreatePeerGroupAdminResponse response, Group existingGroup) {
        insertAdminPeerGroup(response.getPeerGroupId(), response.getTitle(), response.getGroupType(), TagsHelper.getTag(response.getTag()),
                response.getDetails(), response.getCustomFields(), existingGroup.getMessageCount(), true);
    }

    /**
     * The update carries no group type or tag, so the stored ones stay.
     */
    public void updateAdminPeerGroup(UpdatePeerGroupAdminResponse response, PeerGroup existingPeerGroup) {
        insertAdminPeerGroup(response.getPeerGroupId(), response.getTitle(), existingPeerGroup.getGroupType(), existingPeerGroup.getTag(),
                response.getDetails(), response.getCustomFields(), existingPeerGroup.getMessageCount(), true);
    }

    /**
     * Takes type and tag from the server list but keeps the stored unread count; detail topics not
     * stored yet get subscribed.
     */
    public void updateAdminPeerGroup(AdminPeerGroupIf group, PeerGroup existingPeerGroup) {
        insertAdminPeerGroup(group.getPeerGroupId(), group.getTitle(), group.getGroupType(), TagsHelper.getTag(group.getTag()),
                group.getDetails(), group.getCustomFields(), existingPeerGroup.getMessageCount(), true);
    }

    /**
     * A detail that is already stored keeps its latest message and unread count, which the server
     * does not send. On an update, the topics of new details are subscribed; on an insert the
     * callers subscribe them.
     */
    private void insertAdminPeerGroup(String peerGroupId, String title, GroupType groupType, Tag tag, List<AdminPeerGroupDetail> details,
                                      JsonObject customFields, int messageCount, boolean subscribeNewDetails) {
        // The id is passed as both id and topic, and the owner is always the signed-in user rather
        // than a value from the server.
        DbManager.getInstance().insertAdminPeerGroup(new PeerGroup(peerGroupId, peerGroupId, title, MyUserManager.getInstance().getUserId(),
                groupType, tag, messageCount, customFields));
        if (details != null) {
            for (AdminPeerGroupDetail detail : details) {
                // A stored detail is found by its topic, so a detail whose topic changed counts as
                // new.
                AdminPeerGroupDetail storedDetail = DbManager.getInstance().getAdminPeerGroupDetail(detail.getTopic());
                if (storedDetail != null) {
                    detail.setLastMessage(storedDetail.getLastMessage());
                    detail.setLastMessageUsername(storedDetail.getLastMessageUsername());
                    detail.setLastMessageTimestamp(storedDetail.getLastMessageTimestamp());
                    detail.setMessageCount(storedDetail.getMessageCount());
                } else if (subscribeNewDetails) {
                    subscribeToGroup(detail.getTopic());
                }
                // Each detail is written back, so its server fields replace the stored ones while
                // the four copied fields survive.
                DbManager.getInstance().insertAdminPeerGroupDetail(peerGroupId, detail);
            }
        }
    }

    /**
     * Removes the group with its messages and stops listening to its topic.
     */
    public void deleteGroup(String topic) {
        DbManager.getInstance().deleteGroup(topic, true);
        unsubscribeFromGroup(topic);
    }

    public void deleteAdminPeerGroup(String peerGroupId) {
        // Every detail topic is unsubscribed before the peer group is removed from the store.
        for (AdminPeerGroupDetail detail : DbManager.getInstance().getAdminPeerGroupDetails(peerGroupId)) {
            unsubscribeFromGroup(detail.getTopic());
        }
        DbManager.getInstance().deleteAdminPeerGroup(peerGroupId);
    }

    public void deleteGroupsWithTag(String tagId) {
        for (Group group : DbManager.getInstance().getGroups()) {
            // Groups with no tag are skipped, and a null tagId matches nothing, so no group is
            // deleted in that case.
            if (group.getTag() != null && group.getTag().getId().equals(tagId)) {
                deleteGroup(group.getTopic());
            }
        }
    }

    public void setLatestMessage(CommMessage message) {
        // The shown text is built by CommMessageHelper from the message, not taken from a raw
        // field.
        setLatestMessage(message.getTopic(), CommMessageHelper.getLastMessageText(message), message.getDisplayName(), message.getTimestamp());
    }

    /**
     * The envelope must name its topic ("p"), as in the group lists.
     */
    public void setLatestMessage(CommMessageWrapper messageWrapper) {
        // Uses the wrapper's username where the CommMessage overload uses the display name.
        setLatestMessage(messageWrapper.getTopic(), CommMessageHelper.getLastMessageText(messageWrapper), messageWrapper.getUsername(), messageWrapper.getTimestamp());
    }

    /**
     * The topic is looked up as a group first, then as an admin peer group detail, as
     * NotificationsManager does with unread counts.
     */
    private void setLatestMessage(String topic, String text, String username, long timestamp) {
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            // The group is rebuilt with every field copied except text, username and timestamp, so
            // its unread count, mute state and image timestamp stay as they were. For example, a
            // group with 3 unread messages still has 3 after this call.
            DbManager.getInstance().insertGroup(new Group(group.getTopic(), group.getTitle(), group.getMembers(), group.getOwnerId(),
                    group.getGroupType(), group.getTag(), text, username, timestamp, group.getMessageCount(), group.getImageTimestamp(),
                    group.getFixedMembers(), group.isMuted(), group.getCustomFields()));
        } else {
            // A non-null result means the topic belongs to a detail of an admin peer group. A
            // topic that matches neither a group nor a detail is ignored.
            String peerGroupId = DbManager.getInstance().getPeerGroupId(topic);
            if (peerGroupId != null) {
                // The detail is fetched again by topic and only its latest-message fields are
                // changed before it is stored under the same peer group id.
                AdminPeerGroupDetail detail = DbManager.getInstance().getAdminPeerGroupDetail(topic);
                detail.setLastMessage(text);
                detail.setLastMessageUsername(username);
                detail.setLastMessageTimestamp(timestamp);
                DbManager.getInstance().insertAdminPeerGroupDetail(peerGroupId, detail);
            }
        }
    }

    public void subscribeToGroup(Group group) {
        subscribeToGroup(group.getTopic());
    }

    public void subscribeToGroup(String topic) {
        // The subscription request goes through the application context, so it does not depend on
        // any activity still being alive.
        MqttServiceDelegate.subscribe(MyApplication.getContext(), topic);
    }

    public void subscribeToGroupTopics(List<String> topics) {
        // Each topic is subscribed with its own call, in list order.
        for (String topic : topics) {
            subscribeToGroup(topic);
        }
    }

    public void subscribeToGroups(List<Group> groups) {
        // Each group is subscribed by its topic.
        for (Group group : groups) {
            subscribeToGroup(group);
        }
    }

    public void unsubscribeFromGroup(String topic) {
        // Undoes subscribeToGroup for the same topic string.
        MqttServiceDelegate.unsubscribe(MyApplication.getContext(), topic);
    }
}
