/*
 * Checks NewsManager's like, read and confirm requests and the refetch of likes and confirmations,
 * the news rows and news screens built with Robolectric, and MediaManager downloads of news files
 * that fail. Screen tests log in through login, find a row by its title with row, and click it.
 * The intent of the next started activity is then used to build the detail screen. Download tests
 * write the media file first where needed and wait for the stored news item to reach
 * TRANSMISSION_FAILED.
 */
package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.chat.ChatJobsTest;
import team.uplink.app.ui.controller.activities.news.AllNewsActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerJobsTest {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void likesReadsAndConfirmationsAreSentAndFetchedAgain() {
        mHost.login("gina", "gina-pw");
        DbManager db = DbManager.getInstance();

        List<Intent> likes = mHost.record("NEWS_LIKE_INTENT");
        NewsManager.sendNewsLike(null, "c/n1", true);
        mHost.await(() -> !likes.isEmpty());
        // Liking c/n1 as this user raises its stored like count to 1 once the answer arrives.
        assertEquals(1, db.getNewsWithTopic("c/n1").getLikesCount());

        List<Intent> reads = mHost.record("NEWS_READ_INTENT");
        NewsManager.sendNewsRead(null, "c/n1");
        mHost.await(() -> !reads.isEmpty());
        assertEquals(1, db.getNewsWithTopic("c/n1").getReadCount());

        List<Intent> confirms = mHost.record("NEWS_CONFIRM_INTENT");
        NewsManager.sendNewsConfirm(null, "c/n1", true);
        mHost.await(() -> !confirms.isEmpty());
        assertTrue(db.getNewsWithTopic("c/n1").isConfirmed());

        // the own likes and confirmations come back from the server
        News news = db.getNewsWithTopic("c/n1");
        news.setLike(false);
        news.setConfirmed(false);
        db.insertNews(news);
        NewsManager.getLikes(null);
        NewsManager.getNewsConfirmed(null, null);
        mHost.await(() -> db.getNewsWithTopic("c/n1").isLike() && db.getNewsWithTopic("c/n1").isConfirmed());
    }

    /** Logs the seeded user in, as the login screen leaves them. */
    private void login(String userId, String password) {
        mHost.login(userId, password);
        MyUserManager.getInstance().setLoggedIn(true);
    }

    /** The laid out row with the title of the screen's news list. */
    private static View row(Activity screen, String title) {
        RecyclerView list = MainActivityTest.find(screen.getWindow().getDecorView(), RecyclerView.class);
        // RecyclerView creates view holders only during layout, so it is measured and laid out at
        // 480 by 800 before any position is asked for.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        // The loop walks the adapter positions from 0 and stops at the first row whose title
        // matches, so the title must belong to a laid-out row.
        for (int i = 0; ; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.contentEquals(((TextView) row.findViewById(R.id.news_list_item_title_tv)).getText()))
                return row;
        }
    }

    @Test
    public void newsRowsShowTheItemsDate() {
        login("ugo", "ugo-pw");
        AllNewsActivity all = Robolectric.buildActivity(AllNewsActivity.class).setup().visible().get();
        View row = row(all, "Rota");
        // The info line joins the date and the author's name with two spaces.
        assertEquals("November 14, 2023  Alice Adams", ((TextView) row.findViewById(R.id.news_list_item_info_tv)).getText().toString());
    }

    @Test
    public void aLikeInNewsActivityStoresTheItemLikedAndAnUnlikeNot() {
        login("vic", "vic-pw");
        DbManager db = DbManager.getInstance();
        AllNewsActivity all = Robolectric.buildActivity(AllNewsActivity.class).setup().visible().get();
        row(all, "Canteen").performClick();
        // The click starts NewsActivity. Its intent is taken from the list screen's shadow and
        // used to build the detail screen.
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, shadowOf(all).getNextStartedActivity()).setup().get();
        View like = activity.findViewById(R.id.news_item_skittles_view).findViewWithTag(0);
        // The count before any click is the baseline, so the test works with however many likes
        // c/n3 already has.
        int likes = db.getNewsWithTopic("c/n3").getLikesCount();

        List<Intent> answers = mHost.record("NEWS_LIKE_INTENT");
        // Each click toggles the like. The first answer sets the like and raises the count by one;
        // the second takes both back.
        like.performClick();
        mHost.await(() -> answers.size() == 1);
        assertTrue(db.getNewsWithTopic("c/n3").isLike());
        assertEquals(likes + 1, db.getNewsWithTopic("c/n3").getLikesCount());
        like.performClick();
        mHost.await(() -> answers.size() == 2);
        assertFalse(db.getNewsWithTopic("c/n3").isLike());
        assertEquals(likes, db.getNewsWithTopic("c/n3").getLikesCount());
    }

    @Test
    public void aPdfNewsItemFromTheMainScreenShowsItsFileFromTheServer() throws IOException {
        // Writes a few bytes that begin with a PDF header as Rota.pdf before the screen asks for
        // the file.
        Files.write(new File("target/standin/media/Rota.pdf").toPath(), "%PDF-1.4".getBytes());
        login("tara", "tara-pw");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        row(main, "Rota").performClick();
        PdfNewsActivity activity = Robolectric.buildActivity(PdfNewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // showPdf hands the stored file to the PDF view on its grey ground (the viewer's natives can't open it on a JVM)
        mHost.await(() -> activity.findViewById(R.id.pdfView).getBackground() instanceof ColorDrawable);
    }

    /**
     * True once the news item for the topic is stored with TRANSMISSION_FAILED.
     */
    private static boolean failed(String topic) {
        return DbManager.getInstance().getNewsWithTopic(topic).getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED;
    }

    @Test
    public void aNewsFileWhoseDownloadBreaksOffIsMarkedFailedAndLeavesNoPartOfIt() throws IOException {
        // A file of 1 << 20 = 1048576 zero bytes, large enough for the download to be cut off
        // partway.
        Files.write(new File("target/standin/media/Rota.pdf").toPath(), new byte[1 << 20]);
        mHost.login("hank", "hank-pw");
        // dropDownloads returns the earlier log stream. It is restored in finally so later tests
        // log normally even if the wait fails.
        PrintStream log = ChatJobsTest.dropDownloads();
        try {
            MediaManager.getInstance().downloadMedia("Rota.pdf", MessageType.NEWS_PDF, "c/n2", false);
            mHost.await(() -> failed("c/n2"));
        } finally {
            ShadowLog.stream = log;
        }
        // No partly written file may be left at the storage path for NEWS_PDF files.
        assertFalse(MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.NEWS_PDF, "Rota.pdf")));
    }

    @Test
    public void aNewsFileAndVideoTheServerRefusesAreMarkedFailed() {
        mHost.login("ivy", "ivy-pw");
        // An unrecognised token makes the server refuse both downloads, a PDF for c/n2 and a video
        // for c/n1, and each item must end up marked failed.
        MyUserManager.getInstance().setToken("expired");
        MediaManager.getInstance().downloadMedia("Rota.pdf", MessageType.NEWS_PDF, "c/n2", false);
        MediaManager.getInstance().downloadMedia("clip.mp4", MessageType.VIDEO, "c/n1", false);
        mHost.await(() -> failed("c/n2") && failed("c/n1"));
    }
}
