/*
 * Robolectric tests for forwarding a stored message to a chat and for an admin's view of a peer
 * group. Before each test a user is logged in and DbManager is seeded with two users and an admin
 * peer group "c/g7" that has one detail row per member: one row with a last text, one with only
 * topic and id. The activities get a message id or a group topic as an intent extra. The tests
 * check which screen or service each action starts, and that an unknown id or topic makes the
 * activity finish during setup.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.chat.MulticastMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forwarding to a chat, and an admin's peer group with its members' conversations.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /**
     * Singleton shared with the activities, so the rows inserted here are what the screens read.
     */
    private final DbManager mDb = DbManager.getInstance();

    @Before
    public void setUp() {
        MainActivityTest.login();
        mDb.insertUser(new User("ann", "Ann", 0));
        mDb.insertUser(new User("bob", "Bob", 0));
        mDb.insertAdminPeerGroup(new PeerGroup("c/g7", "c/g7", "Coaching", "me", GroupType.PEER, null, 0, null));
        // The list test expects this row shown as "Ann (1): hi".
        mDb.insertAdminPeerGroupDetail("c/g7", new AdminPeerGroupDetail("c/g7/ann", "ann", "hi", "Ann", 9, 1));
        // This member has only topic and id; in the list it is the row at position 1, which opens
        // c/g7/bob.
        mDb.insertAdminPeerGroupDetail("c/g7", new AdminPeerGroupDetail("c/g7/bob", "bob"));
    }

    /**
     * Puts the "topic" extra that the peer group and member selection screens read.
     */
    private static Intent withTopic(String topic) {
        return new Intent().putExtra("topic", topic);
    }

    @Test
    public void forwardingSendsTheMessageToTheChosenChat() {
        // Adds a tag group as a forward target and a stored message with id "42" to forward.
        mDb.insertGroup(MainActivityTest.group("c/g1", "Team", GroupType.TAG, "boss"));
        mDb.insertMessage(new TextMessage("42", "c1", "ann", "Ann", "c/h2", 5, "hello", MessageStatus.DELIVERED, 0, null));
        ForwardMessageActivity activity = Robolectric.buildActivity(ForwardMessageActivity.class, new Intent().putExtra("id", "42")).setup().get();

        // The payload check below shows that the item at position 1 stands for the group c/g1.
        shadowOf(MainActivityTest.find(activity.findViewById(android.R.id.content), ListView.class)).performItemClick(1);
        assertTrue(activity.isFinishing());
        boolean forwarded = false;
        Intent service;
        // Drains every queued service start, because other starts can be queued around the
        // forward; the flag is set if any start carries the forward topic with a payload naming
        // c/g1.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            forwarded |= "b/m/v1/messages_forward".equals(service.getStringExtra("topic"))
                    && new String(service.getByteArrayExtra("payload")).contains("c/g1");
        }
        assertTrue(forwarded);
    }

    @Test
    public void forwardingClosesForAMessageNotStored() {
        // No message "43" is stored, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ForwardMessageActivity.class, new Intent().putExtra("id", "43")).setup().get().isFinishing());
    }

    @Test
    public void peerGroupListsItsConversationsAndOpensThem() {
        // Opened with a member's conversation topic under c/g7; the screen still lists the group's
        // conversations and passes c/g7 on from its menu.
        PeerGroupsActivity activity = Robolectric.buildActivity(PeerGroupsActivity.class, withTopic("c/g7/bob")).setup().get();
        ListView list = MainActivityTest.find(activity.findViewById(android.R.id.content), ListView.class);
        assertEquals("Ann (1): hi", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(1);
        // MainActivityTest.next gives the started class name and topic joined by a space.
        assertEquals(PeerGroupMessagingActivity.class.getName() + " c/g7/bob", MainActivityTest.next(activity));
        shadowOf(activity).clickMenuItem(R.id.action_send_to_members);
        assertEquals(MultiSelectUsersActivty.class.getName() + " c/g7", MainActivityTest.next(activity));
    }

    @Test
    public void peerGroupClosesWhenNotStored() {
        // No group "c/g8" is stored, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(PeerGroupsActivity.class, withTopic("c/g8")).setup().get().isFinishing());
    }

    @Test
    public void chosenMembersGetAMulticastMessage() {
        MultiSelectUsersActivty activity = Robolectric.buildActivity(MultiSelectUsersActivty.class, withTopic("c/g7")).setup().get();
        RecyclerView members = activity.findViewById(R.id.members_rv);
        // A RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        members.measure(480, 800);
        members.layout(0, 0, 480, 800);

        // Position 1 is bob's row, as the expected users list shows.
        members.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.done_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MulticastMessagingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new ArrayList<>(Collections.singletonList("bob")), intent.getStringArrayListExtra("users"));
    }

    @Test
    public void memberSelectionKeepsItsGroupWhenRecreated() {
        ActivityController<MultiSelectUsersActivty> controller = Robolectric.buildActivity(MultiSelectUsersActivty.class, withTopic("c/g7")).setup();
        // recreate destroys the activity and builds a new one, which must still find its group
        // topic; otherwise it would finish as it does for an unknown group.
        assertFalse(controller.recreate().get().isFinishing());
    }

    @Test
    public void aSubmittedMemberSearchShowsItsResults() {
        MultiSelectUsersActivty activity = Robolectric.buildActivity(MultiSelectUsersActivty.class, withTopic("c/g7")).setup().get();
        ((SearchView) activity.findViewById(R.id.add_member_sv)).setQuery("bo", true);
        RecyclerView results = activity.findViewById(R.id.search_members_rv);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getItemCount());
    }
}
