/*
 * Feeds raw pushes into MyMessageManager.handleMessage as if they had arrived on the current
 * user's receive topic. It then checks what they leave behind: database rows, notification
 * counters, system broadcasts and subscription service starts. The push helpers wrap each message
 * body in the envelope handleMessage parses and idle the main looper, so work posted there has
 * finished before a test asserts. setUser runs before every test to fix the current user and store
 * three users. Within a test, each push relies on the state left by the earlier ones.
 */
package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * The pushes the server sends on the user topic when others act (no admin side exists to trigger
 * them), handed to MyMessageManager as MqttService hands them on: what is stored, counted and
 * announced.
 */
@RunWith(RobolectricTestRunner.class)
public class PushesTest {

    /**
     * Supplies record, which the tests use to collect broadcast intents by action from the moment
     * of the call.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DbManager mDb = DbManager.getInstance();

    @Before
    public void setUser() {
        // Fixes the user whose receive topic the one-argument push targets.
        MyUserManager.getInstance().setUserId("ann");
        // Names are stored so that generated chat lines use display names, as in "Cid was added to
        // the group"; a member id with no stored user is used as it stands, as the "zed" test
        // shows.
        mDb.insertUsersIf(Arrays.asList(new UserIf("ann", "Ann", 1), new UserIf("bob", "Bob", 2), new UserIf("cid", "Cid", 3)));
    }

    private void push(String body) {
        // Unless a test needs otherwise, a push goes to the current user's receive topic with
        // "/server" as the sender value.
        push(MyUserManager.getInstance().getMyUserReceiveTopic(), "/server", body);
    }

    private void push(String topic, String sender, String body) {
        // The body is spliced in unquoted as the "m" value, so it must already be a JSON object; a
        // malformed body makes the whole envelope malformed.
        MyMessageManager.getInstance().handleMessage(null, topic, "{\"u\":\"" + sender + "\",\"m\":" + body + "}");
        // Broadcasts and other work that handleMessage posts to the main looper run only when it
        // is idled, so without this the assertions would see nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions of the system-wide ordered broadcasts sent so far, without the company prefix. */
    private List<String> systemBroadcasts() {
        // The recorded list grows over the whole test, which is why each test's first announcement
        // check expects exactly one action.
        return shadowOf(mApp).getBroadcastIntents().stream()
                .map(intent -> intent.getAction().replace(MyCompanyManager.getInstance().getPrefix(), ""))
                .collect(Collectors.toList());
    }

    private List<String> texts(String topic) {
        // Returns the texts of every stored message in the topic, including the lines the app
        // writes itself when a group changes.
        return mDb.getMessagesFromTopic(topic, 0).stream().map(CommMessage::getText).collect(Collectors.toList());
    }

    private List<String> subscribed() {
        // Only service starts with the SUBSCRIBE action count, in start order; a topic subscribed
        // twice would appear twice.
        return shadowOf(mApp).getAllStartedServices().stream()
                .filter(intent -> "team.uplink.app.mqtt.SUBSCRIBE".equals(intent.getAction()))
                .map(intent -> intent.getStringExtra("topic")).collect(Collectors.toList());
    }

    @Test
    public void publishedNewsIsStoredCountedAndAnnouncedThenUpdatedCommentedAndDeleted() {
        // A publish push stores the news under its topic "p", raises the news counter from zero to
        // one and sends a single system broadcast.
        push("{\"ty\":\"d_n\",\"p\":\"c/n77\",\"t\":\"Canteen\",\"x\":\"Opens Monday\",\"y\":5,\"g\":[\"staff\"]}");
        assertEquals("Canteen", mDb.getNewsWithTopic("c/n77").getTitle());
        assertEquals(1, NotificationsManager.getInstance().getNotificationsInt(NotificationsManager.NEWS_INDEX));
        assertEquals(List.of("NEWS_PUBLISHED_INTENT"), systemBroadcasts());

        // The update push carries the whole news object under "n" and replaces the stored title;
        // the following push sets the comment count to its "c" value of 3.
        push("{\"ty\":\"n_u\",\"s\":0,\"n\":{\"ty\":\"d_n\",\"p\":\"c/n77\",\"t\":\"Canteen reopens\",\"y\":5}}");
        push("{\"ty\":\"n_e\",\"p\":\"c/n77\",\"c\":3}");
        assertEquals("Canteen reopens", mDb.getNewsWithTopic("c/n77").getTitle());
        assertEquals(3, mDb.getNewsWithTopic("c/n77").getCommentsCount());

        // The delete push removes the row, so the lookup by topic returns null.
        push("{\"ty\":\"n_d\",\"p\":\"c/n77\"}");
        assertNull(mDb.getNewsWithTopic("c/n77"));
    }

    @Test
    public void aPublishedOpinionIsStoredCountedAndAnnouncedThenCommentedAndDeleted() {
        // The opinion counterpart of the news flow: storage by topic, a counter of one and one
        // broadcast.
        push("{\"ty\":\"d_o\",\"p\":\"c/o77\",\"t\":\"Team event?\",\"q\":\"y\",\"o\":[],\"y\":5}");
        assertEquals("Team event?", mDb.getOpinionWithTopic("c/o77").getTitle());
        assertEquals(1, NotificationsManager.getInstance().getNotificationsInt(NotificationsManager.OPINIONS_INDEX));
        assertEquals(List.of("OPINION_PUBLISHED_INTENT"), systemBroadcasts());

        // The comment push overwrites the count with its "c" value, here 4.
        push("{\"ty\":\"o_e\",\"p\":\"c/o77\",\"c\":4}");
        assertEquals(4, mDb.getOpinionWithTopic("c/o77").getCommentsCount());
        push("{\"ty\":\"o_d\",\"p\":\"c/o77\"}");
        assertNull(mDb.getOpinionWithTopic("c/o77"));
    }

    @Test
    public void aGroupOthersMadeIsJoinedChangedLeftByAMemberAndDeleted() {
        // Both recorders are set up before the first push, so the broadcasts it triggers are
        // caught.
        List<Intent> created = mHost.record("GROUP_CREATE_INTENT");
        List<Intent> removed = mHost.record("GROUP_REMOVED_USER_INTENT");
        // The group push lists the current user among its members, so the group is stored, its
        // chat gets a "Group Lunch created" line, one create broadcast goes out and its topic is
        // subscribed.
        push("{\"ty\":\"g_b\",\"s\":0,\"d\":-1,\"p\":\"c/h77\",\"t\":\"Lunch\",\"o\":\"bob\",\"k\":1,\"u\":[\"ann\",\"bob\"]}");
        assertEquals("Lunch", mDb.getGroup("c/h77").getTitle());
        assertEquals(List.of("Group Lunch created"), texts("c/h77"));
        assertEquals(1, created.size());
        assertEquals(List.of("c/h77"), subscribed());

        // Repeating the group push with a new title and one more member is handled as a change,
        // and it adds a rename line and an added-member line to the chat.
        push("{\"ty\":\"g_b\",\"s\":0,\"d\":-1,\"p\":\"c/h77\",\"t\":\"Lunch club\",\"o\":\"bob\",\"k\":1,\"u\":[\"ann\",\"bob\",\"cid\"]}");
        assertTrue(texts("c/h77").containsAll(List.of("Group renamed to Lunch club", "Cid was added to the group")));

        // Read before the removal push so that an increase of exactly one can be checked.
        int unread = NotificationsManager.getInstance().getGroupNotificationCount("c/h77");
        // Removing "cid" writes a line made of the stored display name plus a string resource, and
        // puts the removed id in the broadcast's user list.
        push("{\"ty\":\"g_s\",\"s\":0,\"u\":\"cid\",\"p\":\"c/h77\"}");
        assertTrue(texts("c/h77").contains("Cid " + mApp.getString(R.string.removed_from_group_others)));
        assertEquals(unread + 1, NotificationsManager.getInstance().getGroupNotificationCount("c/h77"));
        assertEquals(List.of("cid"), removed.get(0).getStringArrayListExtra("GROUP_REMOVED_USER_USERS"));

        // The group end push removes the stored group.
        push("{\"ty\":\"g_e\",\"s\":0,\"d\":-1,\"p\":\"c/h77\"}");
        assertNull(mDb.getGroup("c/h77"));
    }

    @Test
    public void aOneOnOneChatWithAUserNotStoredIsTitledWithTheirId() {
        // Both ids are listed under "f", and because "zed" is not a stored user, the chat's title
        // falls back to that id.
        push("{\"ty\":\"g_b\",\"s\":0,\"d\":-1,\"p\":\"c/h79\",\"o\":\"zed\",\"k\":5,\"u\":[\"ann\",\"zed\"],\"f\":[\"ann\",\"zed\"]}");
        assertEquals("zed", mDb.getGroup("c/h79").getTitle());
    }

    @Test
    public void peerGroupsAndTheirPicturesFollowTheirPushes() {
        List<Intent> updated = mHost.record("GROUP_UPDATE_INTENT");
        // The second push renames the group. Together with the two pushes that follow, one on the
        // group's own topic and one sent by a member to the user topic, these pushes yield three
        // update broadcasts in all.
        push("{\"ty\":\"g_p\",\"s\":0,\"d\":-1,\"p\":\"c/g78/ann\",\"t\":\"Coaching\",\"o\":\"bob\",\"k\":6,\"g\":\"staff\",\"u\":[\"bob\"]}");
        push("{\"ty\":\"g_w\",\"s\":0,\"d\":-1,\"p\":\"c/g78/ann\",\"t\":\"Coaching II\",\"a\":[\"bob\"]}");
        assertEquals("Coaching II", mDb.getGroup("c/g78/ann").getTitle());
        push("c/g78/ann", "/server", "{\"ty\":\"r_g\"}");
        push(MyUserManager.getInstance().getMyUserReceiveTopic(), "bob", "{\"ty\":\"r_q\",\"p\":\"c/g78/ann\"}");
        assertEquals(3, updated.size());

        // An admin peer group push carries its id under "i" and its member groups under "e". Its
        // member topic is subscribed after the earlier peer group's, so subscriptions keep push
        // order.
        push("{\"ty\":\"g_o\",\"s\":0,\"d\":-1,\"i\":\"c/g79\",\"t\":\"Mentoring\",\"k\":6,\"g\":\"staff\",\"e\":[{\"p\":\"c/g79/bob\",\"o\":\"bob\"}]}");
        push("{\"ty\":\"g_x\",\"s\":0,\"d\":-1,\"i\":\"c/g79\",\"t\":\"Mentors\",\"e\":[{\"p\":\"c/g79/bob\",\"o\":\"bob\"}]}");
        assertEquals("Mentors", mDb.getAdminPeerGroup("c/g79").getTitle());
        assertEquals(List.of("c/g78/ann", "c/g79/bob"), subscribed());
        // Deletion is addressed by the "i" id, and afterwards the admin peer group lookup returns
        // null.
        push("{\"ty\":\"g_f\",\"s\":0,\"i\":\"c/g79\"}");
        assertNull(mDb.getAdminPeerGroup("c/g79"));
    }

    @Test
    public void pinboardsAreCreatedRenamedAndDeletedByTheirPushesOnly() {
        push("{\"ty\":\"p_c\",\"s\":0,\"d\":-1,\"p\":\"b77\",\"t\":\"Car pool\"}");
        push("{\"ty\":\"p_u\",\"s\":0,\"d\":-1,\"p\":\"b77\",\"t\":\"Car pool north\"}");
        assertEquals("Car pool north", mDb.getPinboard("b77").getTitle());
        // A delete push with "d" of 4 leaves the board and its title unchanged; only the one with
        // "d" of -1 removes it.
        push("{\"ty\":\"p_d\",\"s\":0,\"d\":4,\"p\":\"b77\"}");
        assertEquals("Car pool north", mDb.getPinboard("b77").getTitle());
        push("{\"ty\":\"p_d\",\"s\":0,\"d\":-1,\"p\":\"b77\"}");
        assertNull(mDb.getPinboard("b77"));
    }

    @Test
    public void usersAnAdminCreatesChangesOrDeletesFollow() {
        List<Intent> updated = mHost.record("USER_UPDATED_INTENT");
        // The create and update pushes nest the user under "u"; after them the stored name is the
        // updated one.
        push("{\"ty\":\"u_c\",\"s\":0,\"u\":{\"i\":\"dan\",\"n\":\"Dan\"}}");
        push("{\"ty\":\"u_u\",\"s\":0,\"d\":-1,\"u\":{\"i\":\"dan\",\"n\":\"Dan Dale\"}}");
        assertEquals("Dan Dale", mDb.getUser("dan").getName());
        push("{\"ty\":\"r_p\",\"u\":\"dan\"}");
        // Two of the pushes so far, the update and the one sent with "u" naming the user, each
        // produce a user-updated broadcast.
        assertEquals(2, updated.size());
        // The delete push names the user by id and removes the row.
        push("{\"ty\":\"u_d\",\"s\":0,\"u\":\"dan\",\"a\":true}");
        assertNull(mDb.getUser("dan"));
    }
}
