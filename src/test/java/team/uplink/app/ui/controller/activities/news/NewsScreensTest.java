/*
 * Robolectric tests for the news screens: the all-news list, single, paged, PDF and link news, and
 * an opinion's comment board. setUp logs in through MainActivityTest and stores the text item
 * c/n1, and each test adds its own news, opinions or messages through the shared DbManager before
 * building a screen. The checks read titles and the skittles controls, count the pager's or list's
 * items, or compare the intent a click started with the expected class and extras. Clicks on list
 * rows only work after the RecyclerView has been measured and laid out by hand.
 */
package team.uplink.app.ui.controller.activities.news;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest {

    /**
     * Used by setUp, the tests and the checks to insert and read news, opinions and messages.
     */
    private final DbManager mDb = DbManager.getInstance();

    @Before
    public void setUp() {
        MainActivityTest.login();
        // Every test starts with c/n1 titled Canteen stored, and later tests either open it or
        // expect it next to their own items.
        mDb.insertNews(MainActivityTest.news("c/n1", "Canteen", MessageType.NEWS_TEXT, 20));
    }

    private static Intent withTopic(String topic) {
        // Besides the topic, the intent marks the main screen as the caller with
        // NewsPagerActivity's constant.
        return new Intent().putExtra("topic", topic).putExtra("calling_activity", NewsPagerActivity.CALLING_ACTIVITY_MAIN);
    }

    @Test
    public void allNewsListsStoredNewsAndATextItemOpensInNewsActivity() {
        mDb.insertNews(MainActivityTest.news("c/n2", "Holidays", MessageType.NEWS_PDF, 10));
        // visible attaches the window so that the list can be measured and laid out below.
        AllNewsActivity activity = Robolectric.buildActivity(AllNewsActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.all_news_rv);
        // Robolectric does not lay out the list on its own; measuring and laying it out at 480 by
        // 800 creates the view holders that are read below.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);

        // Both c/n1 and c/n2 are listed, and position 0 is expected to be c/n1, the item made with
        // 20 rather than 10; tapping that text item opens NewsActivity.
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(NewsActivity.class.getName() + " c/n1", MainActivityTest.next(activity));
    }

    @Test
    public void aNewsVideoPlaysFromTheListAndAPdfItemsCommentsOpenItsScreen() {
        News clip = MainActivityTest.news("c/n5", "Clip", MessageType.NEWS_PDF, 50);
        // This PDF item carries video media, so its row offers both the video and the comments.
        clip.setMedia(new BaseMedia(MediaType.VIDEO, "clip.mp4"));
        mDb.insertNews(clip);
        AllNewsActivity activity = Robolectric.buildActivity(AllNewsActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.all_news_rv);
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;

        row.findViewById(R.id.news_list_item_iv).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        // The intent carries the bare file name, the news topic and the NEWS_TEXT type value,
        // which is the form VideoActivity receives for a news video in MediaScreensTest.
        assertEquals(VideoActivity.class.getName() + " clip.mp4 c/n5 " + MessageType.NEWS_TEXT.getValue(), video.getComponent().getClassName() + " "
                + video.getStringExtra("media_src") + " " + video.getStringExtra("topic") + " " + video.getIntExtra("type", 0));
        row.findViewById(R.id.news_list_item_comments_tv).performClick();
        // The comments of a PDF item open PdfNewsActivity rather than the board.
        assertEquals(PdfNewsActivity.class.getName() + " c/n5", MainActivityTest.next(activity));
    }

    @Test
    public void newsActivityShowsTheStoredItemStoresALikeAndOpensItsComments() {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, withTopic("c/n1")).setup().get();
        assertEquals("Canteen", ((TextView) activity.findViewById(R.id.news_item_title_tv)).getText().toString());

        // In the skittles view, tag 0 is the like and is stored on the news row, and tag 1 opens
        // the comments board for the same topic.
        activity.findViewById(R.id.news_item_skittles_view).findViewWithTag(0).performClick();
        assertTrue(mDb.getNewsWithTopic("c/n1").isLike());
        activity.findViewById(R.id.news_item_skittles_view).findViewWithTag(1).performClick();
        assertEquals(BoardMessagingActivity.class.getName() + " c/n1", MainActivityTest.next(activity));
    }

    @Test
    public void newsActivityClosesForANewsTopicNotStored() {
        // c/n9 is never stored, so there is nothing to show and the activity finishes.
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, withTopic("c/n9")).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newsPagerOpensAtTheChosenItem() {
        mDb.insertNews(MainActivityTest.news("c/n0", "Older", MessageType.NEWS_TEXT, 1));
        NewsPagerActivity activity = Robolectric.buildActivity(NewsPagerActivity.class, withTopic("c/n1")).setup().get();
        ViewPager pager = activity.findViewById(R.id.news_flipper_pager);

        assertFalse(activity.isFinishing());
        // The stored text items c/n0 and c/n1 make two pages, and the title shown belongs to the
        // chosen c/n1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Canteen", ((TextView) activity.findViewById(R.id.news_item_title_tv)).getText().toString());
    }

    @Test
    public void newsPagerClosesForANewsTopicNotStoredAndKeepsToItsTag() {
        assertTrue(Robolectric.buildActivity(NewsPagerActivity.class, withTopic("c/n9")).setup().get().isFinishing());

        News sales = MainActivityTest.news("c/n6", "Sales day", MessageType.NEWS_TEXT, 30);
        sales.getTags().add(new Tag("sales", "Sales", null, false));
        mDb.insertNews(sales);
        // With the tag extra the pager keeps only items that carry this tag, so c/n1 from setUp
        // drops out and one page remains.
        NewsPagerActivity activity = Robolectric.buildActivity(NewsPagerActivity.class, withTopic("c/n6").putExtra("tag", "sales")).setup().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.news_flipper_pager)).getAdapter().getCount());
    }

    /**
     * Checks the title text and that both skittles, tags 0 and 1, exist.
     */
    private static void assertShowsTitleAndSkittles(BaseNewsActivity activity, String title) {
        assertEquals(title, ((TextView) activity.findViewById(R.id.news_item_title_tv)).getText().toString());
        View skittles = activity.findViewById(R.id.news_item_skittles_view);
        assertNotNull(skittles.findViewWithTag(0));
        assertNotNull(skittles.findViewWithTag(1));
    }

    @Test
    public void pdfNewsShowsItsItemWhileTheFileLoads() {
        mDb.insertNews(MainActivityTest.news("c/n3", "Rota", MessageType.NEWS_PDF, 30));
        // the file's download stays pending; a server's refusal would end the loading
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // While queued AsyncTasks are dropped, the screen must still show the item's title and
        // skittles from the database and keep its progress bar visible.
        PdfNewsActivity activity = Robolectric.buildActivity(PdfNewsActivity.class, withTopic("c/n3")).setup().get();
        assertShowsTitleAndSkittles(activity, "Rota");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void pdfNewsKeepsItsItemWhenAnotherIsUpdatedOrItIsRecreated() {
        mDb.insertNews(MainActivityTest.news("c/n3", "Rota", MessageType.NEWS_PDF, 30));
        ActivityController<PdfNewsActivity> controller = Robolectric.buildActivity(PdfNewsActivity.class, withTopic("c/n3")).setup();
        // An update broadcast for another topic must not replace the shown item; the looper is
        // idled so that the receiver runs before the click.
        MessageBroadcaster.broadcastNewsUpdated("c/n1");
        ShadowLooper.idleMainLooper();
        controller.get().findViewById(R.id.news_item_skittles_view).findViewWithTag(0).performClick();
        // The like lands on c/n3, which shows that the screen still holds its own item.
        assertTrue(mDb.getNewsWithTopic("c/n3").isLike());
        assertFalse(controller.recreate().get().isFinishing());
    }

    @Test
    public void linkNewsHandedOverAsJsonIsShownAgainWhenRecreated() {
        News link = MainActivityTest.news("c/n8", "Blog", MessageType.NEWS_LINK, 40);
        link.setText("https://blog.example/post");
        // This news is never stored and reaches the activity only as Gson JSON in the intent, so
        // it must survive recreate from that extra alone.
        Intent intent = new Intent().putExtra("json", new Gson().toJson(link));
        ActivityController<WebNewsActivity> controller = Robolectric.buildActivity(WebNewsActivity.class, intent).setup();
        WebNewsActivity activity = controller.recreate().get();
        assertFalse(activity.isFinishing());
        assertShowsTitleAndSkittles(activity, "Blog");
    }

    /**
     * Stores the link news c/n4, whose text is the URL, and opens it by topic.
     */
    private WebNewsActivity openStoredLink() {
        News link = MainActivityTest.news("c/n4", "Blog", MessageType.NEWS_LINK, 40);
        link.setText("https://blog.example/post");
        mDb.insertNews(link);
        return Robolectric.buildActivity(WebNewsActivity.class, withTopic("c/n4")).setup().get();
    }

    @Test
    public void linkNewsLoadsTheLinkAgainWhenPulled() {
        WebNewsActivity activity = openStoredLink();
        WebView page = activity.findViewById(R.id.news_webview);
        // Lets the posted first load run before another page is loaded by hand.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        page.loadUrl("https://blog.example/older-post");
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, in place of a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.findViewById(R.id.news_srl), "mListener").onRefresh();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // A refresh reloads the item's own link, not the page currently shown.
        assertEquals("https://blog.example/post", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void linkNewsShowsItsItemAndLoadsTheLink() {
        WebNewsActivity activity = openStoredLink();
        assertShowsTitleAndSkittles(activity, "Blog");
        // The load is posted to the main looper, so 50 ms of looper time is advanced before the
        // check.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals("https://blog.example/post", shadowOf((WebView) activity.findViewById(R.id.news_webview)).getLastLoadedUrl());
    }

    @Test
    public void anOpinionsBoardIsTitledWithItTakesCommentsAndShowsItsImagesSingly() throws IOException {
        // The opinion c/o7 with a yes/no poll supplies the board's title.
        mDb.insertOpinion(new Opinion("c/o7", "Team event?", "", PollType.YES_NO, new ArrayList<>(), null, new ArrayList<>(),
                "bob", "Bob", 5, 0, false, true, 0, -1, MediaDownloadStatus.NOT_DOWNLOADED));
        MediaMessage image = new MediaMessage(MessageType.IMAGE, "70", "c1", "bob", "Bob", "c/o7", 6, "", "p.jpg", null,
                MediaDownloadStatus.DOWNLOADED, "p.jpg", MessageStatus.DELIVERED, 0, null);
        mDb.insertMessage(image);
        // The image file is written at the path that message 70 maps to, so the board finds it
        // stored.
        File file = new File(MediaUtils.Storage.getMediaMessageStoragePath(image, false));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});

        BoardMessagingActivity board = Robolectric.buildActivity(BoardMessagingActivity.class,
                new Intent().putExtra("topic", "c/o7")).setup().get();
        assertEquals("Team event?", board.getSupportActionBar().getTitle());
        ((EditText) board.findViewById(R.id.message_prompt_et)).setText("Count me in");
        board.findViewById(R.id.message_prompt_enter).performClick();
        // The typed text becomes the first PENDING message.
        assertEquals("Count me in", mDb.getMessagesWithStatus(MessageStatus.PENDING).get(0).getText());

        // A bare view carrying tag_msg_id 70 is passed to MediaClickListener in place of a row's
        // image view.
        View imageView = new View(board);
        imageView.setTag(R.string.tag_msg_id, "70");
        board.new MediaClickListener().onClick(imageView);
        Intent photo = shadowOf(board).getNextStartedActivity();
        // The image opens alone in PhotoActivity with the message id and the board's topic.
        assertEquals(PhotoActivity.class.getName() + " 70 c/o7", photo.getComponent().getClassName() + " "
                + photo.getStringExtra("id") + " " + photo.getStringExtra("topic"));
    }
}
