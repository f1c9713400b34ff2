/*
 * Runs searches, sync requests and the pushes that make the app fetch again against the server the
 * host connects to. Each test logs in as a different seeded user. Query answers come back as
 * broadcasts carrying JSON extras, while group syncs and pushes change the database. Tests
 * therefore wait with mHost.await on a recorder or a database condition before asserting. push
 * here calls handleMessage directly without idling the main looper.
 */
package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.model.objects.Data;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Searches, syncs and the pushes that make the app fetch again, against the stand-in, each logged
 * in as its own seeded user.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncJobsTest {

    /**
     * One fixed value passed as the second argument to every query call in this class, so that
     * they all ask from the same point.
     */
    private static final long NEWEST = 4102358400000000L;

    @Rule
    public final AppHost mHost = new AppHost();

    private final MyMessageManager mManager = MyMessageManager.getInstance();
    private final DbManager mDb = DbManager.getInstance();

    /**
     * Sends the envelope to the current user's receive topic with "/server" as sender; follow-up
     * fetches finish later, so callers wait for them.
     */
    private void push(String body) {
        mManager.handleMessage(null, MyUserManager.getInstance().getMyUserReceiveTopic(), "{\"u\":\"/server\",\"m\":" + body + "}");
    }

    @Test
    public void newsFoundBySearchOrTopicIsShownButNotStored() {
        mHost.login("xena.b", "xena-pw");
        // Deleting the row first lets the final null check prove that query answers are not
        // written to the database.
        mDb.deleteNews("c/n1");
        List<Intent> found = mHost.record("QUERY_NEWS_INTENT");
        List<Intent> specific = mHost.record("SPECIFIC_NEWS_INTENT");
        NewsManager.queryNews(null, NEWEST, "messenger", 0);
        NewsManager.getSpecificNews(null, List.of("c/n1"));
        // Both requests answer asynchronously, so the test waits until each recorder has at least
        // one broadcast.
        mHost.await(() -> !found.isEmpty() && !specific.isEmpty());
        assertTrue(found.get(0).getStringExtra("QUERY_NEWS_JSON").contains("Welcome"));
        assertTrue(specific.get(0).getStringExtra("SPECIFIC_NEWS_JSON").contains("Welcome"));
        assertNull(mDb.getNewsWithTopic("c/n1"));
    }

    @Test
    public void opinionsAreFoundBySearchByTopicAndByMyVote() {
        mHost.login("xena.b", "xena-pw");
        List<Intent> found = mHost.record("QUERY_OPINIONS_INTENT");
        List<Intent> specific = mHost.record("SPECIFIC_OPINIONS_INTENT");
        List<Intent> mine = mHost.record("MY_OPINIONS_INTENT");
        mManager.queryOpinions(null, NEWEST, "lunch", 10);
        mManager.getSpecificOpinions(null, List.of("c/o1"));
        // The vote is sent before getMyOpinions so that the voted opinion appears among the user's
        // own opinions.
        mManager.sendVote(null, "c/o1", 0);
        mManager.getMyOpinions(null, NEWEST);
        mHost.await(() -> !found.isEmpty() && !specific.isEmpty() && !mine.isEmpty());
        // All three answers carry their JSON under the same extra key.
        for (List<Intent> answer : List.of(found, specific, mine)) {
            assertTrue(answer.get(0).getStringExtra("GET_OPINIONS_JSON").contains("Friday lunch?"));
        }
    }

    @Test
    public void myGroupsAndThePeerGroupsIRunAreSynced() {
        mHost.login("yuri.b", "yuri-pw");
        // Local state is first made to differ from the server, with a known group deleted and an
        // unknown one inserted, so the sync must both restore and remove rows.
        mDb.deleteGroup("c/g1", true);
        mDb.insertGroup(new Group("c/h999", "Gone", List.of(), "bob", GroupType.USER, null, null, null, 0, 0, -1, null, false, null));
        mDb.deleteAdminPeerGroup("c/gmentoring.b");
        List<Intent> groups = mHost.record("GROUP_GET_INTENT");
        List<Intent> peerGroups = mHost.record("PEER_GROUP_GET_INTENT");
        mManager.getMyGroups(null);
        mManager.getMyAdminPeerGroups(null);
        mHost.await(() -> !groups.isEmpty() && !peerGroups.isEmpty());
        assertEquals("Everyone", mDb.getGroup("c/g1").getTitle());
        assertNull(mDb.getGroup("c/h999"));
        assertEquals("Mentoring", mDb.getAdminPeerGroup("c/gmentoring.b").getTitle());
        // A member topic of a peer group maps back to the id of the admin peer group it belongs
        // to.
        assertEquals("c/gmentoring.b", mDb.getPeerGroupId("c/gmentoring.b/rita.b"));
    }

    @Test
    public void aDeletedTagTakesItsGroupAlongUntilAnUpdateBringsThemBack() {
        mHost.login("zora.b", "zora-pw");
        assertEquals("Drivers", mDb.getGroup("c/gdrivers.b").getTitle());
        // Deleting the tag removes both the tag and its group at once, since the null checks run
        // right after the push with no wait.
        push("{\"ty\":\"t_d\",\"s\":0,\"i\":\"drivers.b\"}");
        assertNull(mDb.getGroup("c/gdrivers.b"));
        assertNull(mDb.getTag("drivers.b"));

        // The tag update push starts a fetch that restores both rows asynchronously, so the test
        // waits for them instead of asserting.
        push("{\"ty\":\"t_u\",\"s\":0}");
        mHost.await(() -> mDb.getGroup("c/gdrivers.b") != null && mDb.getTag("drivers.b") != null);
    }

    @Test
    public void aDocumentIDeleteIsGoneForAllWhoSeeIt() {
        mHost.login("zora.b", "zora-pw");
        List<Intent> deleted = mHost.record("DATA_DELETED_INTENT");
        mManager.deleteData(new Data("d2.b", "drivers.b", "Routes.pdf"));
        mHost.await(() -> !deleted.isEmpty());
        // Id and tag are joined with a space so that one assertion checks both extras.
        assertEquals("d2.b drivers.b", deleted.get(0).getStringExtra("DATA_DELETED_ID") + " " + deleted.get(0).getStringExtra("DATA_DELETED_TAG"));
    }

    @Test
    public void myAdminRightsFollowMyTagsWhichAnAdminsChangeOfMeReloads() {
        assertFalse(MyUserManager.getInstance().isAdmin());
        mHost.login("tina.b", "tina-pw");
        mHost.await(() -> MyUserManager.getInstance().isAdmin());
        // Clearing the stored tags and the group ends admin status at once, so isAdmin follows the
        // stored data and not the login.
        mDb.deleteMyTagsTable();
        mDb.deleteGroup("c/g1", true);
        assertFalse(MyUserManager.getInstance().isAdmin());

        // An update push about the current user makes the app reload, after which admin status and
        // the group return.
        push("{\"ty\":\"u_u\",\"s\":0,\"d\":-1,\"u\":{\"i\":\"tina.b\",\"n\":\"Tina Todd\"}}");
        mHost.await(() -> MyUserManager.getInstance().isAdmin() && mDb.getGroup("c/g1") != null);
    }

    @Test
    public void everyAdminScopeMakesItsHolderAnAdmin() {
        // Logging in as this user is enough for isAdmin to become true once loading finishes.
        mHost.login("ada.x", "ada-pw");
        mHost.await(() -> MyUserManager.getInstance().isAdmin());
    }
}
