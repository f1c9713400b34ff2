package team.uplink.app.model.objects;

import com.google.gson.JsonObject;

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * A peer group as its admin sees it: one group that gathers the conversations (details) the
 * admin has with each member. The message count is the sum over all of them.
 */
public class PeerGroup extends Group {
    private String mPeerGroupId;

    public PeerGroup(String peerGroupId, String topic, String title, String ownerId,
                     GroupType groupType, Tag tag, int messageCount, JsonObject customFields) {
        super(topic, title, null, ownerId, groupType, tag, null, null, -1, messageCount, -1, null,
                false, customFields);
        mPeerGroupId = peerGroupId;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }
}
