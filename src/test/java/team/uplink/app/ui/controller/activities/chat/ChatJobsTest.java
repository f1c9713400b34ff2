package team.uplink.app.ui.controller.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

/**
 * Chat jobs through the stand-in: media through gotev's upload service and the media endpoint
 * (sending, the upload's result, sending again, receiving another user's image), and a one-on-one
 * chat whose partner left.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Rule
    public final AppHost mHost = new AppHost();

    private final DbManager mDb = DbManager.getInstance();

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static File file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /** The stored media message of the topic with the media id. */
    private MediaMessage find(String topic, String mediaSrc) {
        for (CommMessage message : mDb.getMessagesFromTopic(topic, 0))
            if (message instanceof MediaMessage && mediaSrc.equals(((MediaMessage) message).getMediaSrc()))
                return (MediaMessage) message;
        return null;
    }

    /** The server's id of the message that the upload's own copy replaced, once it has come. */
    private static String serverId(List<Intent> uploaded) {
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
        chat.get().onMenuItemClick(null, 0);
        Intent picker = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(chat.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        List<Intent> uploaded = mHost.record("FILE_UPLOADED_INTENT");
        chat.pause().resume();

        mHost.await(() -> serverId(uploaded) != null);
        MediaMessage stored = (MediaMessage) mDb.getMessage(serverId(uploaded));
        assertEquals(MessageType.IMAGE, stored.getType());
        assertEquals(MediaDownloadStatus.DOWNLOADED, stored.getDownloadStatus());
        assertTrue(MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(stored, false)));
        assertNull(mDb.getMessage(uploaded.get(0).getStringExtra("FILE_UPLOADED_OLD_ID")));
        // its notification tells that it is done
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        mHost.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(done -> "Upload complete".contentEquals(done.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test
    public void anUploadTheServerRefusesIsMarkedFailedAndIsSentAgainOnRequest() throws IOException {
        mHost.login("mona", "mona-pw");
        MediaMessage message = MediaUtils.getMediaMessage(file("later.jpg").getPath(), MessageType.IMAGE, "c/g1", "later.jpg");
        message.setId(mDb.insertMessage(message));
        String token = MyUserManager.getInstance().getToken();
        MyUserManager.getInstance().setToken("expired");
        List<Intent> failed = mHost.record("FILE_UPLOAD_ERROR_INTENT");
        MediaManager.getInstance().sendMediaMessage(message, null);
        mHost.await(() -> !failed.isEmpty());
        assertEquals(message.getId(), failed.get(0).getStringExtra("FILE_UPLOAD_ERROR_ID"));
        assertEquals(MediaDownloadStatus.TRANSMISSION_FAILED, ((MediaMessage) mDb.getMessage(message.getId())).getDownloadStatus());

        MyUserManager.getInstance().setToken(token);
        List<Intent> uploaded = mHost.record("FILE_UPLOADED_INTENT");
        MyMessageManager.getInstance().sendPendingMessage(null, mDb.getMessage(message.getId()));
        mHost.await(() -> serverId(uploaded) != null);
        assertEquals(message.getId(), uploaded.get(0).getStringExtra("FILE_UPLOADED_OLD_ID"));
        assertNull(mDb.getMessage(message.getId()));
    }

    @Test
    public void cancelOnTheUploadNotificationStopsTheUpload() throws Exception {
        mHost.login("rosa", "rosa-pw");
        File large = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.pdf");
        Files.write(large.toPath(), new byte[24 << 20]);
        MediaMessage message = MediaUtils.getMediaMessage(large.getPath(), MessageType.FILE, "c/g1", "large.pdf");
        message.setId(mDb.insertMessage(message));
        MediaManager.getInstance().sendMediaMessage(message, null);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        mHost.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(shown -> shown.actions != null));
        shadowOf(notifications).getAllNotifications().stream().filter(shown -> shown.actions != null).findFirst().get()
                .actions[0].actionIntent.send();

        mHost.await(() -> !(mDb.getMessage(message.getId()) instanceof MediaMessage)
                || ((MediaMessage) mDb.getMessage(message.getId())).getDownloadStatus() != MediaDownloadStatus.UPLOADING);
        assertEquals(MediaDownloadStatus.TRANSMISSION_FAILED, ((MediaMessage) mDb.getMessage(message.getId())).getDownloadStatus());
    }

    /**
     * Another user's image, posted to the stand-in as the app posts one, once the app hears the
     * chat (the server's copy of its own text has come back); returns its media id.
     */
    private String postImage(String userId, String password) throws IOException {
        ChatMessageManager.sendTextMessage(null, CommMessageHelper.createNewTextMessage("hello", "c/g1"));
        mHost.await(() -> mDb.getMessagesFromTopic("c/g1", 0).stream()
                .anyMatch(message -> "hello".equals(message.getText()) && !message.getId().startsWith("-")));
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("x", "c/g1")
                .addFormDataPart("j", "{\"ty\":\"i\",\"n\":\"sea.jpg\"}")
                .addFormDataPart("f", "sea.jpg", RequestBody.create(null, new byte[]{4, 5, 6}))
                .build();
        Request request = new Request.Builder().url(MediaUtils.getChatMessagePostUrl())
                .header("Authorization", Credentials.basic(userId + "-phone", password)).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string().replaceAll("\\D", "");
        }
    }

    @Test
    public void anIncomingImageIsDownloadedAtOnce() throws IOException {
        mHost.login("nils", "nils-pw");
        String mediaId = postImage("alice", "alice-pw");
        mHost.await(() -> find("c/g1", mediaId) != null && find("c/g1", mediaId).getDownloadStatus() == MediaDownloadStatus.DOWNLOADED);
        assertTrue(MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(find("c/g1", mediaId), false)));
    }

    @Test
    public void withoutAutoDownloadAnIncomingImageWaitsForTheUsersTap() throws IOException {
        mHost.login("nils", "nils-pw");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_image_download_automatically), false).commit();
        String mediaId = postImage("bob", "bob-pw1");
        mHost.await(() -> find("c/g1", mediaId) != null);
        MediaMessage message = find("c/g1", mediaId);
        assertEquals(MediaDownloadStatus.NOT_DOWNLOADED, message.getDownloadStatus());

        MediaManager.getInstance().downloadChatMedia(mediaId, message.getId(), "c/g1", false);
        mHost.await(() -> find("c/g1", mediaId).getDownloadStatus() == MediaDownloadStatus.DOWNLOADED);
    }

    @Test
    public void aTextToAPartnerWhoLeftAddsThemBackFirst() {
        mHost.login("paul", "paul-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        Activity chat = Robolectric.buildActivity(OneOnOneMessagingActivity.class, new Intent().putExtra("topic", "c/h4")).setup().get();
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("back again");
        chat.findViewById(R.id.message_prompt_enter).performClick();
        mHost.await(() -> mDb.getMessagesFromTopic("c/h4", 0).stream()
                .anyMatch(message -> "back again".equals(message.getText()) && !message.getId().startsWith("-")));
        assertTrue(mDb.getGroup("c/h4").getMembers().contains(mDb.getUser("quinn")));
    }
}
