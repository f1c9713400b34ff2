package team.uplink.app.ui.controller.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.MultiSelectUsersActivty;

/**
 * The admin's view of a peer group ("topic": its id, or the topic of one of its conversations):
 * the conversation with each member, newest first; the menu leads to a message to chosen members.
 * A peer group that is not stored closes the screen.
 */
public class PeerGroupsActivity extends BaseActivity {

    private String mPeerGroupId;
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String topic = getIntent().getStringExtra("topic");
        mPeerGroupId = topic == null ? null : DbManager.getInstance().getPeerGroupId(topic);
        if (mPeerGroupId == null) {
            mPeerGroupId = topic;
        }
        PeerGroup peerGroup = mPeerGroupId == null ? null : DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);
        if (peerGroup == null) {
            finish();
            return;
        }
        setTitle(peerGroup.getTitle());
        mList = new ListView(this);
        setContentView(mList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        List<AdminPeerGroupDetail> details = DbManager.getInstance().getAdminPeerGroupDetails(mPeerGroupId);
        List<String> labels = new ArrayList<>();
        for (AdminPeerGroupDetail detail : details) {
            User member = DbManager.getInstance().getUser(detail.getOwnerId());
            String label = member == null ? detail.getOwnerId() : member.getName();
            // A conversation that is also stored as a group keeps its unread count and latest
            // message there (GroupsManager, NotificationsManager).
            Group group = DbManager.getInstance().getGroup(detail.getTopic());
            int count = group == null ? detail.getMessageCount() : group.getMessageCount();
            String lastMessage = group == null ? detail.getLastMessage() : group.getLastMessage();
            if (count > 0) {
                label += " (" + count + ")";
            }
            labels.add(lastMessage == null ? label : label + ": " + lastMessage);
        }
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        mList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, PeerGroupMessagingActivity.class);
            intent.putExtra("topic", details.get(position).getTopic());
            startActivity(intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.peer_groups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_send_to_members) {
            return super.onOptionsItemSelected(item);
        }
        // The member choice comes back here by starting this screen anew.
        Intent intent = new Intent(this, MultiSelectUsersActivty.class);
        intent.putExtra("topic", mPeerGroupId);
        finish();
        startActivity(intent);
        return true;
    }
}
