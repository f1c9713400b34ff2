/*
 * Runs the MyMessageManager requests for opinions, pinboards and notes, tags, users and profiles,
 * documents and links, application states and groups against the server. Each test logs in as a
 * different seeded user, so changes made on the server by one test leave the others' data alone.
 * Each step records the answering broadcast before making its request, waits with mHost.await, and
 * then checks the DbManager store or the broadcast's extras. Tag changes and group edits are
 * followed only through the store.
 */
package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * One test per job of MyMessageManager without a screen of its own, each logged in as its own
 * seeded user (the stand-in keeps its state for the whole run), checking what the app stored or
 * broadcast from the stand-in's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMessageManagerJobsTest {

    /**
     * Passed as the time a page of items is fetched back from; DbManagerTest uses the same value
     * to start a news page at its newest item.
     */
    private static final long NEWEST = 4102358400000000L;

    @Rule
    public final AppHost mHost = new AppHost();

    private final MyMessageManager mManager = MyMessageManager.getInstance();
    private final DbManager mDb = DbManager.getInstance();

    @Test
    public void opinionsAreFetchedVotedOnOnceAndCounted() {
        mHost.login("dave", "dave-pw");
        // Removing the local opinion first ensures that the title checked below can only come from
        // the fetch.
        mDb.deleteOpinion("c/o1");
        List<Intent> opinions = mHost.record("GET_OPINIONS");
        mManager.getOpinions(null, NEWEST, null);
        mHost.await(() -> !opinions.isEmpty());
        assertEquals("Friday lunch?", mDb.getOpinionWithTopic("c/o1").getTitle());

        List<Intent> votes = mHost.record("OPINION_VOTE_INTENT");
        // A vote for option 1 is counted in that option once the answer arrives.
        mManager.sendVote(null, "c/o1", 1);
        mHost.await(() -> !votes.isEmpty());
        assertEquals(1, mDb.getOpinionWithTopic("c/o1").getPollOptions().get(1).getVotes());

        List<Intent> alreadyVoted = mHost.record("OPINION_ALREADY_VOTED_INTENT");
        // A second vote, for option 0, is refused. The already-voted broadcast reports the earlier
        // option 1, and the stored vote stays 1.
        mManager.sendVote(null, "c/o1", 0);
        mHost.await(() -> !alreadyVoted.isEmpty());
        assertEquals(1, alreadyVoted.get(0).getIntExtra("OPINION_ALREADY_VOTED_OPTION", -1));
        assertEquals(1, mDb.getOpinionWithTopic("c/o1").getVote());

        List<Intent> results = mHost.record("OPINION_RESULTS_INTENT");
        mManager.getOpinionResults(null, Collections.singletonList("c/o1"));
        mHost.await(() -> !results.isEmpty());
        // The results arrive as raw JSON in a broadcast extra and are checked by substring rather
        // than parsed.
        assertTrue(results.get(0).getStringExtra("OPINION_RESULTS_JSON").contains("\"x\":\"No\",\"v\":1"));
    }

    @Test
    public void pinboardsAndTheirNotesAreFetchedCreatedChangedAndDeleted() {
        mHost.login("hank", "hank-pw");
        // Clearing the pinboard table makes the fetch the only possible source of board b1.
        mDb.deletePinboardsTable();
        List<Intent> pinboards = mHost.record("MY_PINBOARDS_INTENT");
        mManager.getMyPinboards(null);
        mHost.await(() -> !pinboards.isEmpty());
        assertEquals("Notice board", mDb.getPinboard("b1").getTitle());

        List<Intent> notes = mHost.record("NOTES_ALLOCATION_INTENT");
        mManager.allocateNotes(null, "b1");
        mHost.await(() -> !notes.isEmpty());
        assertTrue(notes.get(0).getStringExtra("NOTES_ALLOCATION_JSON").contains("Parking closed on Monday"));

        List<Intent> created = mHost.record("NOTE_CREATED_INTENT");
        mManager.createNote(null, "b1", "Lunch at noon", 2);
        mHost.await(() -> !created.isEmpty());
        // The new note's id is read from the answer's JSON, under "n" and then "i", because it is
        // needed for the update and delete calls that follow.
        String noteId = JsonParser.parseString(created.get(0).getStringExtra("NOTE_CREATED_JSON"))
                .getAsJsonObject().getAsJsonObject("n").get("i").getAsString();

        List<Intent> updated = mHost.record("UPDATE_NOTE_INTENT");
        // Two changes to the same note, its text and its mark, are each answered by one
        // UPDATE_NOTE broadcast; the second carries the note id.
        mManager.updateNote(null, noteId, "Lunch at one", 0, false);
        mManager.updateNoteMark(null, noteId, true);
        mHost.await(() -> updated.size() == 2);
        assertEquals(noteId, updated.get(1).getStringExtra("UPDATE_NOTE_ID"));

        List<Intent> deleted = mHost.record("NOTE_DELETED_INTENT");
        mManager.deleteNote(null, noteId);
        mHost.await(() -> !deleted.isEmpty());
        assertEquals(noteId, deleted.get(0).getStringExtra("NOTE_DELETED_ID"));
    }

    /**
     * Used as a wait condition, because tag changes are followed here through the stored own tags
     * rather than through a broadcast.
     */
    private boolean hasMyTag(String tagId) {
        return mDb.getMyTags(false).stream().anyMatch(tag -> tag.getId().equals(tagId));
    }

    @Test
    public void tagsAreAddedAndRemoved() {
        mHost.login("carol", "carol-pw");
        mManager.addTags(null, Collections.singletonList("sales"));
        mHost.await(() -> hasMyTag("sales"));
        mManager.removeTags(null, Collections.singletonList("sales"));
        mHost.await(() -> !hasMyTag("sales"));
        // Removing sales leaves the user's other tag, staff, in place.
        assertTrue(hasMyTag("staff"));
    }

    @Test
    public void usersAndProfilesAreFetched() {
        mHost.login("ivy", "ivy-pw");
        // Right after login, the user manager already holds the user's display name.
        assertEquals("Ivy Irwin", MyUserManager.getInstance().getUsername());
        // Deleting the user locally first means only getUsers can bring it back.
        mDb.deleteUser("alice");
        List<Intent> users = mHost.record("GET_USERS_INTENT");
        mManager.getUsers(null, null);
        mHost.await(() -> !users.isEmpty());
        assertEquals("Alice Adams", mDb.getUser("alice").getName());

        List<Intent> profiles = mHost.record("PROFILE_INTENT");
        mManager.getUserProfile(null, "alice");
        mHost.await(() -> !profiles.isEmpty());
        // Profile fields come back as separate extras of the PROFILE broadcast.
        assertEquals("Team lead", profiles.get(0).getStringExtra("PROFILE_POSITION"));
        assertEquals("sales", profiles.get(0).getStringExtra("PROFILE_DEPARTMENT"));
        assertEquals("alice@demo.example", profiles.get(0).getStringExtra("PROFILE_MAIL"));
    }

    @Test
    public void documentsAndCustomLinksAreFetchedWhileSitesStayOff() {
        mHost.login("jack", "jack-pw");
        List<Intent> sites = mHost.record("GET_SITES_INTENT");
        List<Intent> data = mHost.record("GET_DATA_INTENT");
        // the stand-in answers, but sites are switched off in MyUserManager, so the answer is dropped
        mManager.getSites(null);
        mManager.getData(null, null);
        mHost.await(() -> !data.isEmpty());
        assertTrue(data.get(0).getStringExtra("GET_DATA_JSON").contains("Handbook.pdf"));
        // This is checked only after waiting for the data answer, the request made right after
        // getSites.
        assertTrue(sites.isEmpty());

        mManager.getUserConfig(null, null, null, false, false, false, false, false, false);
        // The user config answer fills the custom_links table. The rows are counted straight from
        // the readable database until there is exactly one.
        mHost.await(() -> DatabaseUtils.queryNumEntries(mDb.getReadableDatabase(), "custom_links") == 1);
    }

    @Test
    public void applicationStatesAreStoredWhileApplicationsAndFormsStayOff() {
        mHost.login("kate", "kate-pw");
        List<Intent> applications = mHost.record("GET_APPLICATIONS_INTENT");
        List<Intent> forms = mHost.record("MY_FORMS_INTENT");
        // answered by the stand-in, dropped by the app: applications and forms are switched off
        mManager.getApplications(null, NEWEST, null, null);
        mManager.getMyForms(null);
        // Of the three requests, only the application states are stored; the wait ends when state
        // s1 appears.
        mManager.getApplicationStates(null);
        mHost.await(() -> mDb.getApplicationState("s1") != null);
        assertEquals("Submitted", mDb.getApplicationState("s1").getTitle());
        assertTrue(applications.isEmpty());
        assertTrue(forms.isEmpty());
        // No application was stored under c/a1 either.
        assertNull(mDb.getApplicationWithTopic("c/a1"));
    }

    @Test
    public void groupsAreCreatedRenamedDeletedAndLeft() {
        mHost.login("erin", "erin-pw");
        List<Intent> created = mHost.record("GROUP_CREATE_INTENT");
        // The group is created without a topic; the topic assigned to it comes back in
        // GROUP_CREATE_TOPIC. Only one other user is listed, yet the stored group has two members.
        mManager.createGroup(null, new Group(null, "Project", Collections.singletonList(mDb.getUser("bob")), "erin",
                GroupType.USER, null, null, null, 0, 0, 0, null, false, null));
        mHost.await(() -> !created.isEmpty());
        String topic = created.get(0).getStringExtra("GROUP_CREATE_TOPIC");
        assertEquals("Project", mDb.getGroup(topic).getTitle());
        assertEquals(2, mDb.getGroup(topic).getMembers().size());

        Group group = mDb.getGroup(topic);
        group.setTitle("Project X");
        // The whole changed group object is sent, and the wait ends once the stored title follows.
        mManager.updateGroup(null, group);
        mHost.await(() -> "Project X".equals(mDb.getGroup(topic).getTitle()));

        mManager.deleteGroup(null, topic);
        mHost.await(() -> mDb.getGroup(topic) == null);

        // c/h2 is already stored after login. Leaving it removes it from the store, just as
        // deleting did for the new group.
        assertNotNull(mDb.getGroup("c/h2"));
        mManager.removeMeFromGroup(null, "c/h2");
        mHost.await(() -> mDb.getGroup("c/h2") == null);
    }
}
