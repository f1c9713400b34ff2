/*
 * Opens the chat screens straight from intents with a "topic" extra (or a "json" extra for
 * suggestions), after the database and the user session have been seeded directly. Sending is
 * checked in two ways: by draining the services Robolectric records as started and keeping the
 * publish requests, and by reading the rows left with PENDING status. Other tests drive adapters,
 * option dialogs and toolbar menus directly. They lay out the RecyclerView by hand so that view
 * holders exist, and idle the main looper so that posted work runs before they assert.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.misc.MediaPagerActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;
import team.uplink.app.ui.controller.adapters.chat.SearchMessagesAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screens other than one-on-one, opened as their starters open them, with a login
 * stored as LoginActivity stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * The same singleton the screens read, so the rows seeded here are what they show.
     */
    private final DbManager mDb = DbManager.getInstance();
    /**
     * The screen that send last opened, for the assertions that follow a send.
     */
    private Activity mActivity;

    @Before
    public void logIn() {
        // Every table is cleared before each test, so rows from earlier tests cannot show up in
        // lists or searches.
        mDb.deleteAllTables();
        MyUserManager.getInstance().setUserId("ann");
        MyCompanyManager.getInstance().setName("acme");
        MyUserManager.getInstance().setToken("secret");
        MyUserManager.getInstance().setLoggedIn(true);
        // Three users are stored; user lookups by id (members, titles) find only these.
        mDb.insertUsersIf(Arrays.asList(new UserIf("ann", "Ann", 1), new UserIf("bob", "Bob", 2), new UserIf("cid", "Cid", 3)));
        AppHost.dropWhatEarlierTestsLeft();
    }

    private void storeGroup(String topic, GroupType type) {
        // A group of the given type whose members are ann and bob; the remaining fields stay empty
        // (null, -1, 0).
        mDb.insertGroup(new Group(topic, "Team", mDb.getUsers(Arrays.asList("ann", "bob")), "ann", type, null,
                null, null, -1, 0, -1, null, false, null));
    }

    private static Intent topic(String topic) {
        return new Intent().putExtra("topic", topic);
    }

    /**
     * Opens the screen with the extras, types the text and presses send; returns the topics of
     * the messages handed to MqttService.
     */
    private List<String> send(Class<? extends Activity> screen, Intent extras, String text) {
        // An explicit intent for the screen, with the caller's extras copied onto it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        // setup takes the activity through create, start and resume, as a normal launch would.
        Activity activity = mActivity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Services started while the screen opened are dropped, so only the send's requests are
        // counted.
        app.clearStartedServices();
        ((EditText) activity.findViewById(R.id.message_prompt_et)).setText(text);
        activity.findViewById(R.id.message_prompt_enter).performClick();
        List<String> published = new ArrayList<>();
        // Drains the started services in order and keeps the topic of each PUBLISH_COMM_MESSAGE
        // request, ignoring the rest. The order matters to the multicast test.
        for (Intent service = app.getNextStartedService(); service != null; service = app.getNextStartedService()) {
            if ("team.uplink.app.mqtt.PUBLISH_COMM_MESSAGE".equals(service.getAction())) {
                published.add(service.getStringExtra("topic"));
            }
        }
        return published;
    }

    private List<String> pendingTopics(String text) {
        // Topics of the PENDING rows with exactly this text; an empty list means nothing was
        // stored for sending.
        List<String> topics = new ArrayList<>();
        for (CommMessage message : mDb.getMessagesWithStatus(MessageStatus.PENDING)) {
            if (text.equals(message.getText())) {
                topics.add(message.getTopic());
            }
        }
        return topics;
    }

    @Test
    public void aTextSentInAGroupChatIsStoredPendingAndPublishedToTheGroup() {
        storeGroup("c/g1", GroupType.TAG);
        storeGroup("c/h1", GroupType.USER);
        storeGroup("c/g2", GroupType.PEER);
        // Each group screen publishes only to its own topic and leaves exactly one pending row
        // there.
        assertEquals(Arrays.asList("c/g1"), send(TagGroupMessagingActivity.class, topic("c/g1"), "to tags"));
        assertEquals(Arrays.asList("c/g1"), pendingTopics("to tags"));
        assertEquals(Arrays.asList("c/h1"), send(UserGroupMessagingActivity.class, topic("c/h1"), "to users"));
        assertEquals(Arrays.asList("c/h1"), pendingTopics("to users"));
        assertEquals(Arrays.asList("c/g2"), send(PeerGroupMessagingActivity.class, topic("c/g2"), "to peers"));
        assertEquals(Arrays.asList("c/g2"), pendingTopics("to peers"));
    }

    @Test
    public void aPeerConversationFoundBySearchOpensWithoutAStoredGroup() {
        // Only the admin's detail for the conversation c/g3/bob is stored, with no Group row for
        // that topic.
        mDb.insertAdminPeerGroupDetail("c/g3", new AdminPeerGroupDetail("c/g3/bob", "bob"));
        // from_search tells the screen it was opened from search, where no stored group is needed.
        Intent extras = topic("c/g3/bob").putExtra("from_search", true);
        assertEquals(Arrays.asList("c/g3/bob"), send(PeerGroupMessagingActivity.class, extras, "hi Bob"));
        assertEquals(Arrays.asList("c/g3/bob"), pendingTopics("hi Bob"));
    }

    @Test
    public void aMulticastGoesIntoTheConversationOfEachChosenMember() {
        mDb.insertAdminPeerGroup(new PeerGroup("c/g4", "c/g4", "Peers", "ann", GroupType.PEER, null, 0, null));
        Intent extras = topic("c/g4").putStringArrayListExtra("users", new ArrayList<>(Arrays.asList("bob", "cid")));
        // One request per chosen user, in the order given, each on the group topic followed by "/"
        // and the user id.
        assertEquals(Arrays.asList("c/g4/bob", "c/g4/cid"), send(MulticastMessagingActivity.class, extras, "to all"));
        List<String> pending = pendingTopics("to all");
        // The pending rows are read without a fixed order, so the size and the members are checked
        // instead of the order.
        assertEquals(2, pending.size());
        assertTrue(pending.containsAll(Arrays.asList("c/g4/bob", "c/g4/cid")));
    }

    @Test
    public void aCommentOnTheBoardOfANewsItemIsPublishedToItsTopic() {
        // The board's topic is the news item's topic c/n1.
        mDb.insertNews(new News("c/n1", "Headline", "text", null, 5L, "bob", "Bob", new ArrayList<Tag>(),
                MessageType.NEWS_TEXT, 0, 0, 0, false, true, 0, null, false, false,
                MediaDownloadStatus.NOT_DOWNLOADED, null));
        assertEquals(Arrays.asList("c/n1"), send(BoardMessagingActivity.class, topic("c/n1"), "nice"));
        assertEquals(Arrays.asList("c/n1"), pendingTopics("nice"));
    }

    @Test
    public void aSuggestionThreadShowsTheMessagesStoredUnderTheSuggestionId() {
        // One message is stored under s1 and one under s2; only the s1 message may appear.
        mDb.insertMessage(new TextMessage("7", "c1", "ann", "Ann", "s1", 7, "my idea", MessageStatus.DELIVERED, 0, null));
        mDb.insertMessage(new TextMessage("8", "c1", "ann", "Ann", "s2", 8, "other idea", MessageStatus.DELIVERED, 0, null));
        // The suggestion travels as Gson JSON in the "json" extra, which gives the thread both its
        // id and its title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuggestionMessagingActivity.class)
                .putExtra("json", new Gson().toJson(new Suggestion("s1", "Coffee", "more", 1), Suggestion.class));
        SuggestionMessagingActivity activity = Robolectric.buildActivity(SuggestionMessagingActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.messenger_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Coffee", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void searchFindsAStoredMessage() {
        mDb.insertMessage(new TextMessage("9", "c1", "bob", "Bob", "c/g1", 9, "where is the key", MessageStatus.DELIVERED, 0, null));
        mDb.insertMessage(new TextMessage("10", "c1", "bob", "Bob", "c/g1", 10, "lunch", MessageStatus.DELIVERED, 0, null));
        Activity activity = Robolectric.buildActivity(SearchMessagesActivity.class).setup().get();
        ((SearchView) activity.findViewById(R.id.messages_search_sv)).setQuery("key", false);
        RecyclerView list = activity.findViewById(R.id.search_messages_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("where is the key", ((SearchMessagesAdapter) list.getAdapter()).getItemAt(0).getText());
    }

    /**
     * A one-on-one chat of ann and the other user (its fixed members), with the given stored members.
     */
    private void storeOneOnOne(String topic, String other, String... members) {
        // The members stored with the group come from the arguments. The JSON-like string lists
        // ann and the other user as the fixed pair, even when the other user is not stored.
        mDb.insertGroup(new Group(topic, "", mDb.getUsers(Arrays.asList(members)), "ann", GroupType.ONE_ON_ONE, null,
                null, null, -1, 0, -1, "[\"ann\",\"" + other + "\"]", false, null));
        // Granted here because the one-on-one tests all store their chat through this method.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aOneOnOneChatIsTitledWithThePartnerAndSendsToTheChat() {
        storeOneOnOne("c/o1", "bob", "ann", "bob");
        assertEquals(Arrays.asList("c/o1"), send(OneOnOneMessagingActivity.class, topic("c/o1"), "hi"));
        assertEquals(Arrays.asList("c/o1"), pendingTopics("hi"));
        // The title is the partner's stored display name, not the id.
        assertEquals("Bob", ((TextView) mActivity.findViewById(R.id.messenger_toolbar_title)).getText().toString());
    }

    @Test
    public void aOneOnOneChatWithADeletedPartnerSaysSoAndSendsNothing() {
        // "dan" is neither a stored user nor a stored member of the chat.
        storeOneOnOne("c/o2", "dan", "ann");
        // Pressing send publishes nothing and stores no row.
        assertEquals(new ArrayList<String>(), send(OneOnOneMessagingActivity.class, topic("c/o2"), "hello"));
        assertEquals(new ArrayList<String>(), pendingTopics("hello"));
        assertEquals("This user no longer exists", ShadowToast.getTextOfLatestToast());
        // With no stored user, the title falls back to the raw id.
        assertEquals("dan", ((TextView) mActivity.findViewById(R.id.messenger_toolbar_title)).getText().toString());
        RecyclerView list = mActivity.findViewById(R.id.messenger_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private <T extends Activity> T open(Class<T> screen, String topic) {
        // The topic intent is given an explicit component for the screen before the launch.
        return Robolectric.buildActivity(screen, topic(topic).setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The requests handed to MqttService since the last call, as topic and payload. */
    private static List<String> published() {
        List<String> requests = new ArrayList<>();
        // Draining also empties the recorded list, so a call with its result unused clears older
        // requests. A missing payload becomes an empty string, giving "topic " with a trailing
        // space.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            requests.add(service.getStringExtra("topic") + " " + new String(service.getByteArrayExtra("payload") == null ? new byte[0] : service.getByteArrayExtra("payload")));
        return requests;
    }

    /** Picks the item of the dialog that is showing. */
    private static void choose(String item) {
        // Clicks every item whose text equals the label. The list is laid out at 480 by 1600
        // first, because findViewHolderForAdapterPosition finds only laid-out rows.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        list.measure(480, 1600);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < dialog.getItems().size(); i++)
            if (item.equals(dialog.getItems().get(i).toString()))
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    /** The first shown row's view with the id. */
    private static View row(Activity activity, int id) {
        // Lays out the chat list, then returns the id's view in the first child that has one, or
        // null if no shown row has it.
        RecyclerView list = activity.findViewById(R.id.messenger_recycler_view);
        list.measure(480, 1600);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(id) != null)
                return list.getChildAt(i).findViewById(id);
        return null;
    }

    private static void storeMedia(MessageType type, String id, String file) throws IOException {
        // A DOWNLOADED message from bob in c/g1 whose timestamp is its id parsed as a number; for
        // example, "11" gives 11.
        MediaMessage message = new MediaMessage(type, id, "c1", "bob", "Bob", "c/g1", Long.parseLong(id), "", file, null,
                MediaDownloadStatus.DOWNLOADED, file, MessageStatus.DELIVERED, 0, null);
        DbManager.getInstance().insertMessage(message);
        // A one-byte file is written at the path the app computes for the row, so the media counts
        // as present.
        File stored = new File(MediaUtils.Storage.getMediaMessageStoragePath(message, false));
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[]{1});
    }

    @Test
    public void tappedMediaOpensInTheViewerOrInAnotherApp() throws IOException {
        storeGroup("c/g1", GroupType.TAG);
        storeMedia(MessageType.IMAGE, "11", "a.jpg");
        storeMedia(MessageType.FILE, "12", "b.txt");
        Activity activity = open(TagGroupMessagingActivity.class, "c/g1");
        // The image row opens the in-app viewer for the chat's topic.
        row(activity, R.id.image_left_iv_layout).performClick();
        assertEquals(MediaPagerActivity.class.getName() + " c/g1", MainActivityTest.next(activity));
        row(activity, R.id.file_left_iv_layout).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The file row is handed to another app through ACTION_VIEW with a content: URI.
        assertEquals(Intent.ACTION_VIEW + " content", view.getAction() + " " + view.getData().getScheme());
    }

    @Test
    public void aMessageMarkedDoneFromItsOptionsGoesToTheServer() {
        storeGroup("c/g1", GroupType.TAG);
        mDb.insertMessage(new TextMessage("9", "c1", "bob", "Bob", "c/g1", 9, "done?", MessageStatus.DELIVERED, 0, null));
        TagGroupMessagingActivity activity = open(TagGroupMessagingActivity.class, "c/g1");
        // Drains the requests the screen made while opening, so only the option's request is
        // checked below.
        published();
        activity.onLongClickedOnMessage("9", "bob");
        choose("Mark as done");
        // The mark goes out as a messages_update request whose payload names message "9".
        assertTrue(published().stream().anyMatch(request -> request.startsWith("t/m/v1/messages_update ") && request.contains("\"9\"")));
    }

    @Test
    public void aSearchResultsOptionsGoToItsChat() {
        storeGroup("c/g1", GroupType.TAG);
        mDb.insertMessage(new TextMessage("9", "c1", "bob", "Bob", "c/g1", 9, "where is the key", MessageStatus.DELIVERED, 0, null));
        SearchMessagesActivity activity = Robolectric.buildActivity(SearchMessagesActivity.class).setup().get();
        activity.onLongClickedOnMessage("9", "bob");
        choose("Go to chat");
        // Go to chat opens the chat screen that matches the stored message's group type, here the
        // tag group screen.
        assertEquals(TagGroupMessagingActivity.class.getName() + " c/g1", MainActivityTest.next(activity));
    }

    @Test
    public void aSearchResultWhoseMessageIsGoneOffersNoOptions() {
        SearchMessagesActivity activity = Robolectric.buildActivity(SearchMessagesActivity.class).setup().get();
        // Message "9" is not stored, so neither long click, for ann or for bob, may open a dialog.
        activity.onLongClickedOnMessage("9", "ann");
        activity.onLongClickedOnMessage("9", "bob");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aMessageArrivingWhileTheChatIsOpenIsShown() {
        storeGroup("c/g1", GroupType.TAG);
        Activity activity = open(TagGroupMessagingActivity.class, "c/g1");
        RecyclerView list = activity.findViewById(R.id.messenger_recycler_view);
        int shown = list.getAdapter().getItemCount();
        // Hands the screen's manager a payload as if it had arrived on c/g1, with text "news" from
        // bob and id "50".
        MyMessageManager.getInstance().handleMessage(null, "c/g1",
                "{\"t\":50,\"c\":\"c1\",\"u\":\"bob\",\"b\":\"Bob\",\"i\":\"50\",\"m\":{\"ty\":\"t\",\"x\":\"news\"}}");
        // The list changes only after the work posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void theOneOnOneMenuSearchesAndLeavesTheChat() {
        storeOneOnOne("c/o3", "bob", "ann", "bob");
        Activity activity = open(OneOnOneMessagingActivity.class, "c/o3");
        // Runs posted work so that the toolbar menu is built before its items are read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.messenger_toolbar)).getMenu();
        menu.findItem(R.id.messenger_menu_item_search).getActionView().performClick();
        assertEquals(SearchMessagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        published();
        // The delete item asks for confirmation first; only the positive button publishes the
        // request to leave.
        menu.findItem(R.id.messenger_menu_item_delete_group).getActionView().performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(published().stream().anyMatch(request -> request.startsWith("b/m/v1/group_remove_me ") && request.contains("c/o3")));
        // Leaving also closes the chat screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromAChatOpenedAloneGoesToTheGroupList() {
        storeOneOnOne("c/o4", "bob", "ann", "bob");
        Activity activity = open(OneOnOneMessagingActivity.class, "c/o4");
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing pager_position fail the comparison.
        assertEquals(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX, intent.getIntExtra("pager_position", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUploadAddedWhileOlderMessagesComeInKeepsTheListConsistent() {
        storeGroup("c/g1", GroupType.TAG);
        // 60 stored messages, with timestamps 1 to 60.
        for (int i = 1; i <= 60; i++)
            mDb.insertMessage(new TextMessage(String.valueOf(i), "c1", "bob", "Bob", "c/g1", i, "m" + i, MessageStatus.DELIVERED, 0, null));
        TagGroupMessagingActivity activity = open(TagGroupMessagingActivity.class, "c/g1");
        RecyclerView list = activity.findViewById(R.id.messenger_recycler_view);
        // a screen tall enough for every row
        list.measure(480, 100000);
        list.layout(0, 0, 480, 100000);
        // Tells the screen that c/g1 has a count of 10, as when older messages come in. The
        // pending upload with local id "-1" is then added before the list is laid out again.
        activity.handleChatAllocatorMessage("c/g1", 10);
        activity.onMessageSent(new TextMessage("-1", "c1", "ann", "Ann", "c/g1", 61, "upload", MessageStatus.PENDING, 0, null));
        // Laid out before and after idling, so both immediate and posted changes reach the
        // children.
        list.layout(0, 0, 480, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 480, 100000);
        // 60 stored messages plus 1 upload give 61 rows, all laid out on the tall screen.
        assertEquals(61, list.getChildCount());
    }

    @Test
    public void aPageAndThenASentTextReachTheShownUserGroupChatInTurn() {
        storeGroup("c/h1", GroupType.USER);
        UserGroupMessagingActivity activity = open(UserGroupMessagingActivity.class, "c/h1");
        RecyclerView list = activity.findViewById(R.id.messenger_recycler_view);
        list.measure(480, 100000);
        list.layout(0, 0, 480, 100000);
        // Inserted after the screen opened, so they reach it only through the call that follows.
        for (int i = 1; i <= 5; i++)
            mDb.insertMessage(new TextMessage(String.valueOf(i), "c1", "bob", "Bob", "c/h1", i, "m" + i, MessageStatus.DELIVERED, 0, null));
        // Tells the screen that c/h1 has a count of 5, as for a page of 5 new messages.
        activity.handleChatAllocatorMessage("c/h1", 5);
        list.layout(0, 0, 480, 100000);
        ((EditText) activity.findViewById(R.id.message_prompt_et)).setText("mine");
        activity.findViewById(R.id.message_prompt_enter).performClick();
        list.layout(0, 0, 480, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 480, 100000);
        // 5 paged messages plus the sent text give 6 rows, so neither change was lost.
        assertEquals(6, list.getChildCount());
    }

    @Test
    public void removingTheMessagesOfAUserKeepsThoseOfOthers() {
        storeGroup("c/g1", GroupType.TAG);
        mDb.insertMessage(new TextMessage("1", "c1", "bob", "Bob", "c/g1", 1, "from bob", MessageStatus.DELIVERED, 0, null));
        mDb.insertMessage(new TextMessage("2", "c1", "cid", "Cid", "c/g1", 2, "from cid", MessageStatus.DELIVERED, 0, null));
        RecyclerView list = open(TagGroupMessagingActivity.class, "c/g1").findViewById(R.id.messenger_recycler_view);
        BaseMessengerAdapter adapter = (BaseMessengerAdapter) list.getAdapter();
        // Only bob's row goes; cid's message stays as the single row.
        adapter.removeMessagesFromUser("bob");
        assertEquals(1, adapter.getItemCount());
        assertEquals("from cid", adapter.getItemAt(0).getText());
    }

    @Test
    public void theUnreadMarkIsOnTheOldestNewerMessageWhileSomeoneTypesAndGoesWhenTheChatIsLeft() {
        storeGroup("c/g1", GroupType.TAG);
        ActivityController<TagGroupMessagingActivity> chat = Robolectric.buildActivity(TagGroupMessagingActivity.class,
                topic("c/g1").setClass(RuntimeEnvironment.getApplication(), TagGroupMessagingActivity.class)).setup();
        RecyclerView list = chat.get().findViewById(R.id.messenger_recycler_view);
        ((BaseMessengerAdapter) list.getAdapter()).showTypingIndicator(true);
        mDb.insertMessage(new AdminCommMessage("1", "c1", "cid", "Cid", "c/g1", 1, "Cid joined", MessageStatus.DELIVERED, 0, null, null));
        mDb.insertMessage(new TextMessage("2", "c1", "bob", "Bob", "c/g1", 2, "hi", MessageStatus.DELIVERED, 0, null));
        // The join notice and bob's text reach the screen with a count of 2.
        chat.get().handleChatAllocatorMessage("c/g1", 2);
        list.measure(480, 1600);
        list.layout(0, 0, 480, 1600);
        // Position 2 is checked both times. Its unread mark is visible while the chat is shown.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.message_unread_mark).getVisibility());
        // Pausing the screen, and running its posted work, hides the mark after the list is laid
        // out again.
        chat.pause();
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 480, 1600);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.message_unread_mark).getVisibility());
    }

    @Test
    public void theTypingRowGoesOnTheMainThreadFiveSecondsAfterTheLastTyping() throws InterruptedException {
        storeGroup("c/g1", GroupType.TAG);
        BaseMessengerAdapter adapter = (BaseMessengerAdapter) ((RecyclerView) open(TagGroupMessagingActivity.class, "c/g1")
                .findViewById(R.id.messenger_recycler_view)).getAdapter();
        List<Boolean> onMainThread = new ArrayList<>();
        // Records, for each removal notification, whether it arrived on the main thread.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        adapter.showTypingIndicator(true);
        // Moves the main looper's clock on by five seconds, the delay after which the typing row
        // should go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Then, for up to 1000 rounds of 10 ms (about 10 s), it sleeps and idles the main looper
        // until a removal is seen, so work posted from another thread can still run.
        for (int i = 0; i < 1000 && onMainThread.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one removal, on the main thread; after it the adapter is empty.
        assertEquals(Arrays.asList(true), onMainThread);
        assertEquals(0, adapter.getItemCount());
    }
}
