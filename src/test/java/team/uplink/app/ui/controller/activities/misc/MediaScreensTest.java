/*
 * Robolectric tests for the photo, video, PDF and media-pager screens. Each test first puts its
 * data in place with stored or touch, which insert a chat media message into DbManager and write a
 * one-byte file where MediaUtils says it belongs. It then builds the activity from an intent made
 * by withId and checks the fragment, the view or the finishing state that results. The PDF tests
 * also follow the download path, either by polling a local broadcast or by awaiting a view change
 * through the AppHost rule.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.fragments.misc.PhotoFragment;
import team.uplink.app.ui.controller.fragments.misc.VideoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * AppHost supplies login and await, which the last test uses to sign in a second account and
     * to wait until a condition holds.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    @Before
    public void setUp() {
        MainActivityTest.login();
    }

    /**
     * A downloaded media message of the chat c/g1 whose file is stored.
     */
    private static MediaMessage stored(MessageType type, String id, String file, long timestamp) throws IOException {
        // The status is DOWNLOADED, and the topic c/g1 matches what withId puts in the intent, so
        // a lookup by id and topic finds this row.
        MediaMessage message = new MediaMessage(type, id, "c1", "u1", "Ann", "c/g1", timestamp, "", file, null,
                MediaDownloadStatus.DOWNLOADED, file, MessageStatus.DELIVERED, 0, null);
        DbManager.getInstance().insertMessage(message);
        // The file is created at the path computed from the message itself, so it lands exactly
        // where the screens look for it.
        touch(MediaUtils.Storage.getMediaMessageStoragePath(message, false));
        return message;
    }

    private static void touch(String path) throws IOException {
        // Files.write does not create missing directories, so the parent is made first; one byte
        // is written so that the file exists and is not empty.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[]{1});
    }

    private static Intent withId(String id) {
        // Every screen built with this intent looks up the id within chat c/g1, the same topic
        // that stored uses.
        return new Intent().putExtra("id", id).putExtra("topic", "c/g1");
    }

    @Test
    public void photoActivityShowsTheImageOfTheMessage() throws IOException {
        stored(MessageType.IMAGE, "5", "a.jpg", 5);
        // setup runs the full start-up through resume and visible, so the fragment transaction has
        // finished before the fragment is checked.
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, withId("5")).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PhotoFragment);
        assertTrue(activity.findViewById(R.id.photo_view) != null);
    }

    @Test
    public void photoActivityClosesWithoutAMessage() {
        // Built without extras, so there is no message to show and the activity finishes during
        // setup.
        assertTrue(Robolectric.buildActivity(PhotoActivity.class).setup().get().isFinishing());
    }

    @Test
    public void videoActivityPlaysAChatVideoAndAStoredNewsVideo() throws IOException {
        stored(MessageType.VIDEO, "6", "b.mp4", 6);
        VideoActivity chat = Robolectric.buildActivity(VideoActivity.class, withId("6")).setup().get();
        assertTrue(chat.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof VideoFragment);

        // The news video path is built from the type and the bare file name, with no message row;
        // the intent carries media_src, a news topic and the NEWS_TEXT type value instead of an
        // id.
        String path = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, "clip.mp4");
        touch(path);
        Intent news = new Intent().putExtra("media_src", "clip.mp4").putExtra("topic", "c/n1").putExtra("type", MessageType.NEWS_TEXT.getValue());
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, news).setup().get();
        // The shadow records the URI set on the VideoView, and equality with the storage path
        // shows that media_src was resolved to the stored file.
        assertEquals(path, shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void chatPdfActivityShowsAStoredFileAndClosesForAMessageNotStored() throws IOException {
        stored(MessageType.FILE, "7", "c.pdf", 7);
        // Message 7 and its file exist, so the screen stays open; id 8 was never inserted, so the
        // same screen finishes.
        assertFalse(Robolectric.buildActivity(ChatPdfActivity.class, withId("7")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ChatPdfActivity.class, withId("8")).setup().get().isFinishing());
    }

    @Test
    public void mediaPagerPagesThroughTheImagesAroundTheMessage() throws IOException {
        stored(MessageType.IMAGE, "1", "1.jpg", 1);
        stored(MessageType.IMAGE, "2", "2.jpg", 2);
        stored(MessageType.VIDEO, "3", "3.mp4", 3);
        // Media with timestamps 1, 2 and 3 sit in the chat, and the video counts as a page like
        // the images; opening at id 2 should put the pager on index 1, the second of the three.
        MediaPagerActivity activity = Robolectric.buildActivity(MediaPagerActivity.class, withId("2")).setup().get();
        ViewPager pager = activity.findViewById(R.id.news_flipper_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aVideoPageBuiltBesideTheShownOneWaitsUntilItIsShown() throws IOException {
        stored(MessageType.IMAGE, "1", "1.jpg", 1);
        stored(MessageType.VIDEO, "2", "2.mp4", 2);
        // Opened on the image at index 0, the ViewPager builds the neighbouring video page at
        // index 1 ahead of time, so its VideoView can already be found.
        MediaPagerActivity activity = Robolectric.buildActivity(MediaPagerActivity.class, withId("1")).setup().get();
        VideoView video = activity.findViewById(R.id.video_view);
        // The prepared callback is fired by hand with a null player; the video must not play while
        // its page is not the current one.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(video.isPlaying());
        ((ViewPager) activity.findViewById(R.id.news_flipper_pager)).setCurrentItem(1);
        assertTrue(video.isPlaying());
    }

    @Test
    public void pdfActivityRequestsADocumentNotStored() throws InterruptedException {
        // Collects the document ids carried by failure broadcasts; the action is prefixed with the
        // company prefix, so the filter must use the same prefix.
        List<String> answered = new ArrayList<>();
        OrderEnabledLocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answered.add(intent.getStringExtra("FILE_STORED_ERROR_ID"));
            }
        }, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT"));
        // No file is stored for d1, so the activity shows its progress bar and requests the
        // document.
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, new Intent().putExtra("id", "d1").putExtra("tag", "t1")).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());

        // its answer, a refusal (no such user or document), shows that the request went out
        for (int i = 0; i < 200 && answered.isEmpty(); i++) {
            // Polls at most 200 times 50 ms, about ten seconds; each round idles the main looper
            // so that broadcasts posted to it reach the receiver.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one refusal, for d1, is expected; a second answer or a different id fails the
        // test.
        assertEquals(Collections.singletonList("d1"), answered);
    }

    @Test
    public void pdfActivityKeepsItsDocumentWhenRecreated() throws IOException {
        // The file is made at the path derived from the id with a null type, so the activity finds
        // d3 locally.
        touch(MediaUtils.Storage.getStoragePath("d3", null));
        ActivityController<PdfActivity> controller = Robolectric.buildActivity(PdfActivity.class, new Intent().putExtra("id", "d3")).setup();
        // recreate destroys the activity and rebuilds it from saved state, and the rebuilt screen
        // must still hold its document.
        assertFalse(controller.recreate().get().isFinishing());
    }

    @Test
    public void aDocumentChosenFromTheMainMenuIsShownOnceDownloaded() throws IOException {
        // Files.write needs this directory to exist already; the content begins with a PDF header.
        Files.write(new File("target/standin/media/d1").toPath(), "%PDF-1.4".getBytes());
        mHost.login("sam", "sam-pw");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The documents list arrives asynchronously, so the dialog is awaited rather than read at
        // once.
        shadowOf(main).clickMenuItem(R.id.action_documents);
        mHost.await(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Handbook.pdf", dialog.getItems().get(0));
        // Robolectric does not lay out the dialog's list by itself; measuring and laying it out at
        // 480 by 800 creates the view holder that is clicked.
        dialog.getRecyclerView().measure(480, 800);
        dialog.getRecyclerView().layout(0, 0, 480, 800);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();

        // The PdfActivity is built from the intent that MainActivity started for the chosen
        // document.
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // showPdf hands the stored file to the PDF view on its grey ground (the viewer's natives can't open it on a JVM)
        mHost.await(() -> activity.findViewById(R.id.pdfView).getBackground() instanceof ColorDrawable);
    }
}
