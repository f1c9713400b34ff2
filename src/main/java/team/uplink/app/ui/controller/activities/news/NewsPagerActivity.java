/*
 * Shows stored news items as swipeable pages, starting at the item whose topic arrives as an
 * extra, with an optional tag as a filter. onCreate builds the adapter from the topics around that
 * item's timestamp. onResume attaches a page listener, and onPause removes it again. When the user
 * reaches either end, the listener asks DbManager for the next chunk of older or newer items by
 * timestamp and adds it to the adapter. Two availability flags stop further queries once a
 * direction has run out.
 */
package team.uplink.app.ui.controller.activities.news;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.news.NewsPagerAdapter;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class NewsPagerActivity extends BaseActivity {

    public static final int CALLING_ACTIVITY_MAIN = 0;
    public static final int CALLING_ACTIVITY_NEWS_LIST = 1;
    public static final int CALLING_ACTIVITY_OTHER = 2;

    public static final String NEWS_FLIPPER_INTENT_CALLING_ACTIVITY = "calling_activity";

    /**
     * Largest number of items asked for in one load; a result shorter than this marks that
     * direction as exhausted.
     */
    private static final int PAGER_LOADING_CHUNKS = 20;
    /**
     * Newer items are loaded when the selected position is below this value, so with 1 only the
     * first page triggers it.
     */
    private static final int PAGER_LOADING_THRESHOLD = 1;

    private ViewPagerFixed mPager;

    private NewsPagerAdapter mPagerAdapter;
    /**
     * Optional tag filter passed to every DbManager query in this activity; null when the extra is
     * absent.
     */
    private String mTagId;
    /**
     * Both flags start true once the chosen item is found and are cleared for good when a chunk
     * returns fewer than PAGER_LOADING_CHUNKS items.
     */
    private boolean mOlderNewsAvailable;
    private boolean mNewerNewsAvailable;
    private NewsPageChangedListener mPageChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flipper);

        List<String> topics;
        int selected;
        Bundle extras = getIntent().getExtras();
        // A topic extra of a stored item is required; without it the activity leaves at once and
        // mPager stays null.
        if (extras != null) {
            String topic = extras.getString("topic", null);
            mTagId = extras.getString("tag", null);
            News news = topic != null ? DbManager.getInstance().getNewsWithTopic(topic) : null;
            if (news != null) {
                mOlderNewsAvailable = true;
                mNewerNewsAvailable = true;
                // The first page list is the topics around the chosen item's timestamp, filtered
                // by mTagId as the later chunks are.
                topics = DbManager.getInstance().getNewsTopicsAroundTime(mTagId, topic, news.getTimestamp());
                mPagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), topics);
                mPager = findViewById(R.id.news_flipper_pager);
                mPager.setAdapter(mPagerAdapter);
                // The chosen item's index is selected without animation. The page listener is only
                // attached in onResume, so this first selection loads no extra chunk.
                selected = topics.indexOf(topic);
                mPager.setCurrentItem(selected, false);
            } else {
                onBackPressed();
            }

        } else {
            onBackPressed();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is created here and set back to null in onPause, so each resume attaches a
        // fresh one.
        if (mPageChangedListener == null) {
            mPageChangedListener = new NewsPageChangedListener();
        }

        if (mPager != null) {
            mPager.addOnPageChangeListener(mPageChangedListener);
        }

        // The news notification is cancelled by all three news activities when they resume.
        NotificationManagerCompat.from(MyApplication.getContext()).cancel(NotificationsManager.NEWS_INDEX);
    }

    @Override
    protected void onPause() {
        if (mPageChangedListener != null) {
            mPager.removeOnPageChangeListener(mPageChangedListener);
            mPageChangedListener = null;
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed(); // close Activity and go back to previous one
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * As an inner class it reads and updates the activity's adapter, pager, tag and availability
     * flags directly.
     */
    public class NewsPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The end check comes first. With a single page, position 0 is also the last page, so
            // only older items are loaded on that selection.
            if (position == mPagerAdapter.getCount() - 1 && mOlderNewsAvailable) {
                String topic = mPagerAdapter.getTopicOfLastItem();
                // The last page's stored timestamp is the cursor: up to 20 items older than it,
                // under the same tag, are appended at the end.
                List<News> newsList = DbManager.getInstance().getOlderNews(mTagId, DbManager.getInstance().getNewsWithTopic(topic).getTimestamp(), PAGER_LOADING_CHUNKS);
                if (newsList.size() < PAGER_LOADING_CHUNKS) {
                    mOlderNewsAvailable = false;
                }
                if (newsList.size() > 0) {
                    mPagerAdapter.addNewsList(newsList, true);
                }
            } else if (position < PAGER_LOADING_THRESHOLD && mNewerNewsAvailable) {
                String topic = mPagerAdapter.getTopicOfFirstItem();
                // Same as the older branch but from the first page's timestamp, asking for up to
                // 20 newer items, which go in front.
                List<News> newsList = DbManager.getInstance().getNewerNews(mTagId, DbManager.getInstance().getNewsWithTopic(topic).getTimestamp(), PAGER_LOADING_CHUNKS);
                if (newsList.size() < PAGER_LOADING_CHUNKS) {
                    mNewerNewsAvailable = false;
                }
                if (newsList.size() > 0) {
                    mPagerAdapter.addNewsList(newsList, false);
                    // Prepending shifts every existing page right by the number added, so the
                    // pager moves along to stay on the same item. For example, 20 new items at
                    // position 0 move the view to position 20.
                    mPager.setCurrentItem(position + newsList.size(), false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


}
