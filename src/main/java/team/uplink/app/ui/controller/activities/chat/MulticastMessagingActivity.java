package team.uplink.app.ui.controller.activities.chat;

import java.util.List;

import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Sends a text to chosen members ("users") of a peer group that this user administers ("topic",
 * its id): one message into each member's conversation, the peer group topic + "/" + user id.
 */
public class MulticastMessagingActivity extends TagGroupMessagingActivity {
    private List<String> mUserIds;

    @Override
    Group loadGroup() {
        PeerGroup peerGroup = mTopic == null ? null : DbManager.getInstance().getAdminPeerGroup(mTopic);
        mUserIds = getIntent().getStringArrayListExtra("users");
        if (peerGroup == null || mUserIds == null) {
            return null;
        }
        return chatGroup(peerGroup.getTopic(), peerGroup.getTitle(), DbManager.getInstance().getUsers(mUserIds));
    }

    /**
     * Each copy is stored pending and published; the list shows one of them.
     */
    @Override
    void sendMessage() {
        String text = mInputEt.getText().toString();
        mInputEt.setText("");
        if (text.length() > 0) {
            CommMessage message = null;
            for (String userId : mUserIds) {
                message = CommMessageHelper.createNewTextMessage(text, GroupsHelper.getPeerGroupTopic(mGroup.getTopic(), userId));
                ChatMessageManager.sendTextMessage(null, message);
            }
            onMessageSent(message);
        }
    }
}
