/*
 * Tests the main screen's chat list, news list, menu, documents dialog and storage-permission
 * request. It also provides static helpers that the other screen tests reuse. login writes a
 * stored session over empty tables. group and news build model objects with defaults for the
 * fields no test varies. next reads what an activity started, and find locates a view inside the
 * pager by its class. Each test runs after login and builds MainActivity with Robolectric; where a
 * broadcast or message posts work, it idles the main looper before asserting.
 */
package team.uplink.app.ui.controller.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.Data;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;
import team.uplink.app.ui.controller.activities.misc.SettingsActivity;
import team.uplink.app.ui.controller.activities.news.AllNewsActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;
import team.uplink.app.ui.controller.activities.suggestion.SuggestionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The shared database singleton; login empties its tables before each test.
     */
    private final DbManager mDb = DbManager.getInstance();

    /**
     * A stored login, as LoginActivity leaves it, over empty tables, with the storage permission
     * that the main screen asks for granted.
     */
    public static void login() {
        // Deleting all tables first keeps rows written by earlier tests out of this one.
        DbManager.getInstance().deleteAllTables();
        MyUserManager.getInstance().setUserId("me");
        MyUserManager.getInstance().setToken("token");
        MyUserManager.getInstance().setLoggedIn(true);
        // Granted up front so the main screen does not start its permission request; the
        // permission test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.dropWhatEarlierTestsLeft();
    }

    public static Group group(String topic, String title, GroupType type, String ownerId) {
        // The members list is empty and the owner is ownerId. The other fields are null, zero, -1
        // or false, since the tests need none of them.
        return new Group(topic, title, new ArrayList<>(), ownerId, type, null, null, null, 0, 0, -1, null, false, null);
    }

    public static News news(String topic, String title, MessageType type, long timestamp) {
        // Its text is "text of " plus the title, its author is u1 Ann, it has no tags and its
        // media is not downloaded; only topic, title, type and timestamp vary.
        return new News(topic, title, "text of " + title, null, timestamp, "u1", "Ann", new ArrayList<Tag>(), type,
                0, 0, 0, false, true, 0, null, false, false, MediaDownloadStatus.NOT_DOWNLOADED, null);
    }

    /**
     * Takes and removes the next activity started and returns "class topic" for one assert. A
     * missing topic prints as null, and if nothing was started the call throws.
     */
    public static String next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName() + " " + intent.getStringExtra("topic");
    }

    /**
     * Depth-first search in child order: returns root itself if it matches, else the first match
     * among its descendants, else null. It reaches the list inside the pager without knowing its
     * id.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        login();
    }

    @Test
    public void launcherSendsALoggedOutUserToLogin() {
        // The stored login stays, but marked as logged out.
        MyUserManager.getInstance().setLoggedIn(false);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry is MainActivity, so the redirect must happen there.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // MainActivity finishes itself and starts LoginActivity.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedChatsAreListedBySectionAndOpenTheirChatScreen() {
        // A tag group, a peer group the user me owns, and a peer group owned by ann.
        mDb.insertGroup(group("c/g1", "Team", GroupType.TAG, "boss"));
        mDb.insertGroup(group("c/g2/me", "Coaching", GroupType.PEER, "me"));
        mDb.insertGroup(group("c/g3/ann", "Mentors Ann", GroupType.PEER, "ann"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = find(activity.findViewById(R.id.main_pager), ListView.class);

        // Five rows: the sections Group chats and Peer groups each with a header, Team at row 1,
        // and the two peer groups at rows 3 and 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Group chats", list.getAdapter().getItem(0));
        assertEquals("Team", list.getAdapter().getItem(1));
        assertEquals("Peer groups", list.getAdapter().getItem(2));

        shadowOf(list).performItemClick(1);
        assertEquals(TagGroupMessagingActivity.class.getName() + " c/g1", next(activity));
        // A peer group the user owns opens its chat, while one owned by someone else opens
        // PeerGroupsActivity.
        shadowOf(list).performItemClick(3);
        assertEquals(PeerGroupMessagingActivity.class.getName() + " c/g2/me", next(activity));
        shadowOf(list).performItemClick(4);
        assertEquals(PeerGroupsActivity.class.getName() + " c/g3/ann", next(activity));
    }

    @Test
    public void latestTextNewsOpensInTheNewsPager() {
        mDb.insertNews(news("c/n1", "Canteen", MessageType.NEWS_TEXT, 20));
        // visible() attaches the window, which the RecyclerView needs before it can be laid out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView newsList = find(activity.findViewById(R.id.main_pager), RecyclerView.class);
        // RecyclerView creates view holders only after measure and layout. 480×800 gives room for
        // the first row, so position 0 has a holder to click.
        newsList.measure(480, 800);
        newsList.layout(0, 0, 480, 800);

        newsList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(NewsPagerActivity.class.getName() + " c/n1", next(activity));
    }

    @Test
    public void aNewsItemPublishedWhileTheListIsShownIsListedThereAndNotNotified() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView newsList = find(activity.findViewById(R.id.main_pager), RecyclerView.class);
        // A news push arriving while the list is on screen.
        MyMessageManager.getInstance().handleMessage(null, MyUserManager.getInstance().getMyUserReceiveTopic(),
                "{\"u\":\"/server\",\"m\":{\"ty\":\"d_n\",\"p\":\"c/n8\",\"t\":\"Parking\",\"y\":7}}");
        shadowOf(Looper.getMainLooper()).idle();
        // The item is added to the shown list, and no news notification is posted.
        assertEquals(1, newsList.getAdapter().getItemCount());
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationsManager.NEWS_INDEX));
    }

    @Test
    public void menuOpensAllNewsSuggestionsAndSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_all_news);
        assertEquals(AllNewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_suggestions);
        assertEquals(SuggestionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void documentsFromTheMenuListTheServersAnswerAndOpenTheChosenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Documents item asks for the list; the answer comes back as a broadcast of Data items
        // in JSON.
        shadowOf(activity).clickMenuItem(R.id.action_documents);
        MessageBroadcaster.broadcastData(new Gson().toJson(Arrays.asList(new Data("d1", "sales", "Price list"))));
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Price list", dialog.getItems().get(0));
        // The dialog's RecyclerView needs the same measure and layout as the news list before its
        // first row can be clicked.
        dialog.getRecyclerView().measure(480, 800);
        dialog.getRecyclerView().layout(0, 0, 480, 800);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The chosen document's id and tag reach PdfActivity as extras.
        assertEquals(PdfActivity.class.getName() + " d1 sales", intent.getComponent().getClassName() + " "
                + intent.getStringExtra("id") + " " + intent.getStringExtra("tag"));
    }

    @Test
    public void theStoragePermissionThatAOneOnOneChatNeedsIsAskedForAndOnceGrantedTheChatOpens() {
        // Denied this time, so the main screen has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // without the request that another test's main screen left open
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        mDb.insertUsersIf(Arrays.asList(new UserIf("ann", "Ann", 1)));
        // A one-on-one chat between me and ann, whose members come from the stored users.
        mDb.insertGroup(new Group("c/h1", "", mDb.getUsers(Arrays.asList("me", "ann")), "me", GroupType.ONE_ON_ONE, null,
                null, null, -1, 0, -1, "[\"me\",\"ann\"]", false, null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request goes through Dexter, which starts DexterActivity. Building that activity
        // from the started intent lets the test answer the request.
        DexterActivity ask = Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the permission as granted makes DexterActivity finish.
        ask.onRequestPermissionsResult(42, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ask.isFinishing());

        shadowOf(find(activity.findViewById(R.id.main_pager), ListView.class)).performItemClick(1);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // With the permission granted, row 1's one-on-one chat opens and its screen stays open
        // instead of finishing.
        assertFalse(Robolectric.buildActivity(OneOnOneMessagingActivity.class, chat).setup().get().isFinishing());
    }
}
