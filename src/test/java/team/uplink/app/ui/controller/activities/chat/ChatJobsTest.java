/*
 * Runs chat jobs end to end against a live chat server: media uploads and downloads, paging
 * through older history, live board comments, one-on-one partners who left, and the admin's peer
 * group screen. Each test logs a user in through mHost. It starts work from the UI or from a
 * manager singleton, then polls with mHost.await until the database, an adapter or a recorded
 * broadcast shows the expected state. Other users act through their own MQTT connection (phone,
 * post) or through an HTTP multipart post (postImage). The waits treat a message id that begins
 * with "-" as a local copy, and any other id as the server's copy that has replaced it.
 */
package team.uplink.app.ui.controller.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;

/**
 * Chat jobs through the stand-in: media through gotev's upload service and the media endpoint
 * (sending, the upload's result, sending again, receiving another user's image), older history,
 * the live comments of an open board, a one-on-one chat whose partner left, and an admin's peer
 * group screen; other users write from their phones.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * A JUnit rule, so it wraps every test; each test calls its login before it uses the managers.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * The same singleton the app's managers write to, so the tests read the rows the app stores
     * directly.
     */
    private final DbManager mDb = DbManager.getInstance();

    @Before
    public void grantStorage() {
        // Both storage permissions are granted before every test, because the tests write media
        // files and check them under the app's media storage paths.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static File file(String name) throws IOException {
        // Creates or overwrites a three-byte file in the cache directory; the tests pass its path
        // or its file URI on as the picked media.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /** The stored media message of the topic with the media id. */
    private MediaMessage find(String topic, String mediaSrc) {
        // Scans what getMessagesFromTopic returns for the topic and returns the first MediaMessage
        // whose media source equals mediaSrc. It returns null while that message has not arrived,
        // so callers null-check it inside await before reading its status.
        for (CommMessage message : mDb.getMessagesFromTopic(topic, 0))
            if (message instanceof MediaMessage && mediaSrc.equals(((MediaMessage) message).getMediaSrc()))
                return (MediaMessage) message;
        return null;
    }

    /** The server's id of the message that the upload's own copy replaced, once it has come. */
    private static String serverId(List<Intent> uploaded) {
        // For example, recorded new ids "-3" then "4812" give "4812"; a list holding only "-3"
        // gives null, so await keeps polling.
        return uploaded.stream().map(intent -> intent.getStringExtra("FILE_UPLOADED_NEW_ID"))
                .filter(id -> !id.startsWith("-")).findFirst().orElse(null);
    }

    @Test
    public void aPickedImageIsUploadedAndTheServersCopyReplacesTheLocalRow() throws IOException {
        mHost.login("mona", "mona-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        File picked = file("beach.jpg");
        ActivityController<TagGroupMessagingActivity> chat = Robolectric.buildActivity(TagGroupMessagingActivity.class,
                new Intent().putExtra("topic", "c/g1")).setup();
        // Menu item 0 starts a document picker, as the next assertion checks.
        chat.get().onMenuItemClick(null, 0);
        Intent picker = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Hands the picker its result as if the user had chosen the file, which starts the send.
        shadowOf(chat.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // From here on, upload broadcasts collect in this list as the upload service reports them.
        List<Intent> uploaded = mHost.record("FILE_UPLOADED_INTENT");
        chat.pause().resume();

        mHost.await(() -> serverId(uploaded) != null);
        // The server's copy is looked up under the id it arrived with.
        MediaMessage stored = (MediaMessage) mDb.getMessage(serverId(uploaded));
        assertEquals(MessageType.IMAGE, stored.getType());
        assertEquals(MediaDownloadStatus.DOWNLOADED, stored.getDownloadStatus());
        // The server's copy already has its file locally and is marked DOWNLOADED, so the upload's
        // file is kept for it without a fresh download.
        assertTrue(MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(stored, false)));
        // The first broadcast names the local row that was replaced; that row must be gone, not
        // left beside the server's copy.
        assertNull(mDb.getMessage(uploaded.get(0).getStringExtra("FILE_UPLOADED_OLD_ID")));
        // its notification tells that it is done
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Matches on the notification's text, so the check holds however many other notifications
        // are shown.
        mHost.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(done -> "Upload complete".contentEquals(done.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test
    public void anImageChosenAsAFileIsUploaded() throws IOException {
        mHost.login("mona", "mona-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        ActivityController<TagGroupMessagingActivity> chat = Robolectric.buildActivity(TagGroupMessagingActivity.class,
                new Intent().putExtra("topic", "c/g1")).setup();
        // Menu item 4 is the file picker, yet the stored type is asserted to be IMAGE below.
        chat.get().onMenuItemClick(null, 4);
        // a document of a provider that exposes no file
        Uri document = Uri.parse("content://team.uplink.app.provider/files/rope.png");
        // The content URI has no file behind it, so the app can only read the bytes registered
        // here through the content resolver.
        shadowOf(chat.get().getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(chat.get()).receiveResult(shadowOf(chat.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(document));
        List<Intent> uploaded = mHost.record("FILE_UPLOADED_INTENT");
        chat.pause().resume();
        mHost.await(() -> serverId(uploaded) != null);
        // The row under the server's id must carry the IMAGE type.
        assertEquals(MessageType.IMAGE, mDb.getMessage(serverId(uploaded)).getType());
    }

    @Test
    public void anUploadTheServerRefusesIsMarkedFailedAndIsSentAgainOnRequest() throws IOException {
        mHost.login("mona", "mona-pw");
        // Builds a media message for a local file; insertMessage returns the row id, which is set
        // back so the later lookups match it.
        MediaMessage message = MediaUtils.getMediaMessage(file("later.jpg").getPath(), MessageType.IMAGE, "c/g1", "later.jpg");
        message.setId(mDb.insertMessage(message));
        // The real token is kept so that it can be restored for the second send.
        String token = MyUserManager.getInstance().getToken();
        // With this token the server refuses the upload.
        MyUserManager.getInstance().setToken("expired");
        List<Intent> failed = mHost.record("FILE_UPLOAD_ERROR_INTENT");
        MediaManager.getInstance().sendMediaMessage(message, null);
        mHost.await(() -> !failed.isEmpty());
        // The error broadcast names the local message that failed.
        assertEquals(message.getId(), failed.get(0).getStringExtra("FILE_UPLOAD_ERROR_ID"));
        // The refused row stays in the database, marked TRANSMISSION_FAILED.
        assertEquals(MediaDownloadStatus.TRANSMISSION_FAILED, ((MediaMessage) mDb.getMessage(message.getId())).getDownloadStatus());

        MyUserManager.getInstance().setToken(token);
        List<Intent> uploaded = mHost.record("FILE_UPLOADED_INTENT");
        // The row is read again so that the failed status goes into the resend.
        MyMessageManager.getInstance().sendPendingMessage(null, mDb.getMessage(message.getId()));
        mHost.await(() -> serverId(uploaded) != null);
        // The resend replaces that same local id, and its row is then removed.
        assertEquals(message.getId(), uploaded.get(0).getStringExtra("FILE_UPLOADED_OLD_ID"));
        assertNull(mDb.getMessage(message.getId()));
    }

    @Test
    public void cancelOnTheUploadNotificationStopsTheUpload() throws Exception {
        mHost.login("rosa", "rosa-pw");
        File large = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.pdf");
        // 24 << 20 bytes is 24 MiB of zeros, so the upload is still running when its notification
        // appears.
        Files.write(large.toPath(), new byte[24 << 20]);
        MediaMessage message = MediaUtils.getMediaMessage(large.getPath(), MessageType.FILE, "c/g1", "large.pdf");
        message.setId(mDb.insertMessage(message));
        MediaManager.getInstance().sendMediaMessage(message, null);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Waits for the first notification that has actions, the one with the button to press.
        mHost.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(shown -> shown.actions != null));
        // Sends the PendingIntent of that notification's first action, as a tap on it would.
        shadowOf(notifications).getAllNotifications().stream().filter(shown -> shown.actions != null).findFirst().get()
                .actions[0].actionIntent.send();

        // The instanceof check also covers a row that is gone, so the wait ends whether the row is
        // removed or merely leaves UPLOADING.
        mHost.await(() -> !(mDb.getMessage(message.getId()) instanceof MediaMessage)
                || ((MediaMessage) mDb.getMessage(message.getId())).getDownloadStatus() != MediaDownloadStatus.UPLOADING);
        // A cancelled upload ends with the same status as a refused one.
        assertEquals(MediaDownloadStatus.TRANSMISSION_FAILED, ((MediaMessage) mDb.getMessage(message.getId())).getDownloadStatus());
    }

    /**
     * Another user's image, posted to the stand-in as the app posts one, once the app hears the
     * chat (the server's copy of its own text has come back); returns its media id.
     */
    private String postImage(String userId, String password, byte[] image) throws IOException {
        // Sends a text of the app's own first. Its server copy (an id without "-") shows the app
        // is receiving the chat before the image is posted, so the image cannot be missed.
        ChatMessageManager.sendTextMessage(null, CommMessageHelper.createNewTextMessage("hello", "c/g1"));
        mHost.await(() -> mDb.getMessagesFromTopic("c/g1", 0).stream()
                .anyMatch(message -> "hello".equals(message.getText()) && !message.getId().startsWith("-")));
        // A multipart form whose fields x, j and f carry the topic, a JSON description and the
        // image bytes named sea.jpg.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("x", "c/g1")
                .addFormDataPart("j", "{\"ty\":\"i\",\"n\":\"sea.jpg\"}")
                .addFormDataPart("f", "sea.jpg", RequestBody.create(null, image))
                .build();
        // Basic credentials whose user name is the user id with "-phone" appended.
        Request request = new Request.Builder().url(MediaUtils.getChatMessagePostUrl())
                .header("Authorization", Credentials.basic(userId + "-phone", password)).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Keeps only the digits of the reply; for example, a body {"id":"4711"} gives "4711",
            // used as the media id.
            return response.body().string().replaceAll("\\D", "");
        }
    }

    @Test
    public void anIncomingImageIsDownloadedAtOnce() throws IOException {
        mHost.login("nils", "nils-pw");
        String mediaId = postImage("alice", "alice-pw", new byte[]{4, 5, 6});
        // With the default preferences the image is fetched without any tap, so the row reaches
        // DOWNLOADED by itself.
        mHost.await(() -> find("c/g1", mediaId) != null && find("c/g1", mediaId).getDownloadStatus() == MediaDownloadStatus.DOWNLOADED);
        assertTrue(MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(find("c/g1", mediaId), false)));
    }

    @Test
    public void withoutAutoDownloadAnIncomingImageWaitsForTheUsersTap() throws IOException {
        mHost.login("nils", "nils-pw");
        // commit writes the preference synchronously, so it holds before the image arrives.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_image_download_automatically), false).commit();
        String mediaId = postImage("bob", "bob-pw1", new byte[]{4, 5, 6});
        mHost.await(() -> find("c/g1", mediaId) != null);
        MediaMessage message = find("c/g1", mediaId);
        // The row is stored but its file is not fetched.
        assertEquals(MediaDownloadStatus.NOT_DOWNLOADED, message.getDownloadStatus());

        // Starts the download the way a tap would, with the media id, the row id and the topic.
        MediaManager.getInstance().downloadChatMedia(mediaId, message.getId(), "c/g1", false);
        mHost.await(() -> find("c/g1", mediaId).getDownloadStatus() == MediaDownloadStatus.DOWNLOADED);
    }

    /**
     * Breaks the app's media downloads off at their first progress, as a dropped connection does;
     * returns the log stream to put back.
     */
    public static PrintStream dropDownloads() {
        // The current stream is returned so that the caller can put it back.
        PrintStream log = ShadowLog.stream;
        // Output is discarded. Any logged line containing "download progress" cancels every call
        // on HttpClient's OkHttp dispatcher, so a download breaks off once it has logged its first
        // progress. The caller must restore ShadowLog.stream.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("download progress"))
                    HttpClient.getInstance().dispatcher().cancelAll();
            }
        };
        return log;
    }

    @Test
    public void anImageWhoseDownloadBreaksOffLeavesNoPartOfItsFile() throws IOException {
        mHost.login("nils", "nils-pw");
        PrintStream log = dropDownloads();
        String mediaId;
        try {
            // 1 << 20 bytes is 1 MiB, large enough that the download logs progress before it ends.
            mediaId = postImage("carol", "carol-pw", new byte[1 << 20]);
            mHost.await(() -> find("c/g1", mediaId) != null && find("c/g1", mediaId).getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED);
        } finally {
            // Restored in finally, so the log stream is put back even when the wait fails.
            ShadowLog.stream = log;
        }
        // The broken download leaves no file at the row's storage path.
        assertFalse(MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(find("c/g1", mediaId), false)));
    }

    @Test
    public void aChatMediaDownloadTheServerRefusesIsMarkedFailed() {
        mHost.login("mona", "mona-pw");
        // A NOT_DOWNLOADED image row with id "77" is stored directly, so no upload is needed
        // before the download.
        mDb.insertMessage(new MediaMessage(MessageType.IMAGE, "77", "c1", "alice", "Alice Adams", "c/g1", 77, "", "refused.jpg", null,
                MediaDownloadStatus.NOT_DOWNLOADED, "refused.jpg", MessageStatus.DELIVERED, 0, null));
        // With this token the server refuses the download.
        MyUserManager.getInstance().setToken("expired");
        MediaManager.getInstance().downloadChatMedia("refused.jpg", "77", "c/g1", false);
        // The row keeps id "77" and changes only its status.
        mHost.await(() -> ((MediaMessage) mDb.getMessage("77")).getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED);
    }

    @Test
    public void aTextToAPartnerWhoLeftAddsThemBackFirst() {
        mHost.login("paul", "paul-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        Activity chat = Robolectric.buildActivity(OneOnOneMessagingActivity.class, new Intent().putExtra("topic", "c/h4")).setup().get();
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("back again");
        // Sending to the partner who left is meant to add them back to the chat before the text
        // goes out.
        chat.findViewById(R.id.message_prompt_enter).performClick();
        // Waits for the server's copy of the text, an id without "-".
        mHost.await(() -> mDb.getMessagesFromTopic("c/h4", 0).stream()
                .anyMatch(message -> "back again".equals(message.getText()) && !message.getId().startsWith("-")));
        // The partner is a member of the stored group again.
        assertTrue(mDb.getGroup("c/h4").getMembers().contains(mDb.getUser("quinn")));
    }

    @Test
    public void imagesPickedForAPartnerWhoLeftAreAllSentOnceTheyAreBack() throws IOException {
        mHost.login("vera", "vera-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        ActivityController<OneOnOneMessagingActivity> chat = Robolectric.buildActivity(OneOnOneMessagingActivity.class,
                new Intent().putExtra("topic", "c/hgone")).setup();
        chat.get().onMenuItemClick(null, 0);
        // A ClipData with two URIs is how a picker returns several chosen files; the first item
        // comes from newRawUri with an empty label.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(file("one.jpg")));
        picked.addItem(new ClipData.Item(Uri.fromFile(file("two.jpg"))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(chat.get()).receiveResult(shadowOf(chat.get()).getNextStartedActivity(), Activity.RESULT_OK, result);
        List<Intent> uploaded = mHost.record("FILE_UPLOADED_INTENT");
        chat.pause().resume();
        // Two broadcasts carrying server ids mean both images were sent; one would not end the
        // wait.
        mHost.await(() -> uploaded.stream().filter(intent -> !intent.getStringExtra("FILE_UPLOADED_NEW_ID").startsWith("-")).count() == 2);
        // The partner was added back before the images were sent.
        assertTrue(mDb.getGroup("c/hgone").getMembers().contains(mDb.getUser("wim")));
    }

    /** The user's phone, connected to the stand-in. */
    private static MqttClient phone(String userId, String password) throws Exception {
        // Each phone has its own client id (the user id with "-phone" appended) and in-memory
        // persistence. connect blocks until the server accepts the login or throws.
        MqttClient phone = new MqttClient("ssl://demo.acme.example:8883", userId + "-phone", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userId);
        options.setPassword(password.toCharArray());
        phone.connect(options);
        return phone;
    }

    /** Posts the texts "1" to "count" to the chat from the user's phone; returns once the stand-in has sent each on. */
    private void post(String userId, String password, String topic, int count) throws Exception {
        MqttClient phone = phone(userId, password);
        AtomicInteger echoes = new AtomicInteger();
        // Subscribes to the chat at QoS 1 and counts every message the server delivers on it,
        // including these posts as the server sends them on.
        phone.subscribe(topic, 1, (t, message) -> echoes.incrementAndGet());
        for (int i = 1; i <= count; i++)
            phone.publish("t/m/v1/message/" + topic, ("{\"ty\":\"t\",\"x\":\"" + i + "\",\"e\":\"-" + i + "\"}").getBytes(), 0, false);
        // Each post must come back before the phone disconnects, so every text is on the server
        // when post returns.
        mHost.await(() -> echoes.get() == count);
        phone.disconnect();
        phone.close();
    }

    @Test
    public void scrollingUpLoadsOlderMessagesUntilTheServerHasNone() throws Exception {
        // 57 texts are posted before the reader logs in, so all of them are history to her.
        post("marc.h", "marc-pw", "c/hhistory.h", 57);
        mHost.login("lisa.h", "lisa-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        Activity chat = Robolectric.buildActivity(UserGroupMessagingActivity.class, new Intent().putExtra("topic", "c/hhistory.h")).setup().get();
        RecyclerView list = chat.findViewById(R.id.messenger_recycler_view);
        // The first page holds 50 messages.
        mHost.await(() -> list.getAdapter().getItemCount() == 50);
        // Scrolling to position 49, the end of the first page, asks for older messages; the
        // remaining 57 − 50 = 7 then arrive.
        list.scrollToPosition(49);
        mHost.await(() -> list.getAdapter().getItemCount() == 57);
    }

    /** The shown message with the text, null if there is none. */
    private static CommMessage shown(RecyclerView list, String text) {
        // Reads the list the adapter shows; the first message with equal text wins, and null means
        // none is shown yet.
        List<CommMessage> messages = ((BaseMessengerAdapter) list.getAdapter()).getMessages();
        return messages.stream().filter(message -> text.equals(message.getText())).findFirst().orElse(null);
    }

    @Test
    public void anOpenBoardShowsTheServersCopyOfAnOwnCommentAndOthersComments() throws Exception {
        mHost.login("rosa.h", "rosa-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        Activity board = Robolectric.buildActivity(BoardMessagingActivity.class, new Intent().putExtra("topic", "c/n1")).setup().get();
        ((EditText) board.findViewById(R.id.message_prompt_et)).setText("count me in");
        board.findViewById(R.id.message_prompt_enter).performClick();
        RecyclerView list = board.findViewById(R.id.messenger_recycler_view);
        // Waits until the listed copy of her own comment is DELIVERED.
        mHost.await(() -> shown(list, "count me in").getStatus() == MessageStatus.DELIVERED);
        // The shown row is the server's copy, not the local one with an id that begins with "-".
        assertFalse(shown(list, "count me in").getId().startsWith("-"));
        // Another user posts the single comment "1" while the board is open.
        post("marc.h", "marc-pw", "c/n1", 1);
        mHost.await(() -> shown(list, "1") != null);
    }

    @Test
    public void aTextToAPartnerWhoLeftWhileTheChatWasOpenAddsThemBack() throws Exception {
        mHost.login("nina.h", "nina-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        Activity chat = Robolectric.buildActivity(OneOnOneMessagingActivity.class, new Intent().putExtra("topic", "c/hleaving.h")).setup().get();
        // The partner's phone, used only to leave the chat.
        MqttClient otto = phone("otto.h", "otto-pw");
        // Publishes the partner's request to leave this chat at QoS 1.
        otto.publish("b/m/v1/group_remove_me", "{\"p\":\"c/hleaving.h\",\"d\":1}".getBytes(), 1, false);
        RecyclerView list = chat.findViewById(R.id.messenger_recycler_view);
        // The removal shows up as a row in the open chat, which means the screen knows the partner
        // left.
        mHost.await(() -> shown(list, "Otto Ott was removed from the group") != null);
        otto.disconnect();
        otto.close();
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("come back");
        chat.findViewById(R.id.message_prompt_enter).performClick();
        mHost.await(() -> mDb.getMessagesFromTopic("c/hleaving.h", 0).stream()
                .anyMatch(message -> "come back".equals(message.getText()) && !message.getId().startsWith("-")));
        // The text sent after the removal added the partner back.
        assertTrue(mDb.getGroup("c/hleaving.h").getMembers().contains(mDb.getUser("otto.h")));
    }

    @Test
    public void theAdminsPeerGroupScreenShowsANewMessageInAConversation() throws Exception {
        // the login brings the conversation's latest message, and one more comes while logged in
        post("pia.h", "pia-pw", "c/gpilots.h/pia.h", 1);
        mHost.login("ugo.h", "ugo-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        post("pia.h", "pia-pw", "c/gpilots.h/pia.h", 1);
        // Waits until the conversation's stored count is 1, the figure the main screen row shows
        // in brackets.
        mHost.await(() -> mDb.getGroup("c/gpilots.h/pia.h").getMessageCount() == 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chats = MainActivityTest.find(main.findViewById(R.id.main_pager), ListView.class);
        int row = 0;
        // Walks the chat rows until it finds the peer group's label with its count.
        while (!"Pilot desk Pia Pohl (1)".equals(chats.getAdapter().getItem(row)))
            row++;
        // Clicking the row starts the peer group screen, which is then built from the intent that
        // the click started.
        shadowOf(chats).performItemClick(row);
        Activity peerGroup = Robolectric.buildActivity(PeerGroupsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView conversations = MainActivityTest.find(peerGroup.getWindow().getDecorView(), ListView.class);
        // The first conversation row combines the member, the count and the latest message with
        // its sender.
        assertEquals("Pia Pohl (1): Pia Pohl: 1", conversations.getAdapter().getItem(0));
    }

    @Test
    public void aOneOnOneChatThatWasLeftGoesFromTheMainScreenOnceTheServerAnswers() {
        mHost.login("uma.k", "uma-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView chats = MainActivityTest.find(main.get().findViewById(R.id.main_pager), ListView.class);
        int row = 0;
        while (!"Tomas Reyes".equals(chats.getAdapter().getItem(row)))
            row++;
        shadowOf(chats).performItemClick(row);
        // The chat is built from the intent that the click on the main screen started, as it would
        // be opened.
        Activity chat = Robolectric.buildActivity(OneOnOneMessagingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The main screen is paused, and posted work runs, before the chat is left, as when the
        // chat covers it.
        main.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Group delete broadcasts are collected from here on.
        List<Intent> deleted = mHost.record("GROUP_DELETE_INTENT");
        ((Toolbar) chat.findViewById(R.id.messenger_toolbar)).getMenu().findItem(R.id.messenger_menu_item_delete_group).getActionView().performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The main screen comes back before the server's answer is awaited.
        main.resume();
        mHost.await(() -> !deleted.isEmpty());
        // Once the answer has come, no row of the main screen shows the partner's chat.
        for (int i = 0; i < chats.getAdapter().getCount(); i++)
            assertFalse("Tomas Reyes".equals(chats.getAdapter().getItem(i)));
    }
}
