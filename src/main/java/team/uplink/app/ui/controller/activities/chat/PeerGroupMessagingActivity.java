package team.uplink.app.ui.controller.activities.chat;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;

/**
 * The chat of a peer group ("topic"). Opened from a search ("from_search"), the topic may be one
 * of the conversations of a peer group this user administers, which is stored as no group: it is
 * titled with the member it is held with.
 */
public class PeerGroupMessagingActivity extends TagGroupMessagingActivity {

    @Override
    Group loadGroup() {
        Group group = super.loadGroup();
        if (group == null && mTopic != null && getIntent().getBooleanExtra("from_search", false)) {
            String memberId = DbManager.getInstance().getPeerGroupOwner(mTopic);
            User member = DbManager.getInstance().getUser(memberId);
            List<User> members = new ArrayList<>();
            if (member != null) {
                members.add(member);
            }
            group = chatGroup(mTopic, member == null ? memberId : member.getName(), members);
        }
        return group;
    }
}
