/*
 * Shows a scrolling list of news items read from the local database and keeps it current while the
 * screen is visible. onCreate builds the adapter and checks whether the database holds any news.
 * onResume registers a get-news broadcast receiver plus the scroll and swipe listeners, and asks
 * NewsManager for news once if the database was empty. A broadcast or a swipe runs setUpdating,
 * which reloads the newest page from the database shortly afterwards. The scroll listener and
 * update share mLoadingMessages, mMessagesPreviousTotal and mMoreNewsAvailable to load older pages
 * near the list's end, while taps open the detail or video screens.
 */
package team.uplink.app.ui.controller.activities.news;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;

public class AllNewsActivity extends BaseActivity implements GetNewsHandler, NewsCommentClickedListener {

    /**
     * Set in onCreate when the database has no news; onResume reads it once and clears it to
     * trigger a single fetch.
     */
    private boolean mNewsEmpty;
    /**
     * Item count recorded at the last page request; the scroll listener compares the current total
     * against it to detect that the requested rows have arrived.
     */
    private int mMessagesPreviousTotal = 0;
    /**
     * While true, the scroll listener only watches for the total count to grow and requests no
     * further page.
     */
    private boolean mLoadingMessages = true;
    private NewsSwipeRefreshListener mSwipeRefreshListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private MyOnScrollListener mOnScrollListener;
    /**
     * Scratch values refreshed on every scroll event and used only for the near-end check.
     */
    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mFirstVisibleItem;
    /**
     * Page size; a page of exactly this many rows is taken as a sign that older rows may remain.
     */
    private static final int LOADING_CHUNKS = 50;
    private GetNewsReceiver mGetNewsRcv;
    private boolean mMoreNewsAvailable;
    /**
     * Distinguishes the first onResume after onCreate from later resumes; onResume clears it at
     * its end.
     */
    private boolean mOnCreateCalled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_news);

        mRecyclerView = findViewById(R.id.all_news_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        OnClickedOnNewsListener listener = new OnClickedOnNewsListener();
        // Read only to detect an empty database; these rows are not handed to the adapter.
        List<News> news = DbManager.getInstance().getNews(4102358400000000L, 0);
        mRecyclerView.setAdapter(new NewsListAdapter(null, true, listener, this, new OnVideoClickedListener()));

        mSwipeRefreshLayout = findViewById(R.id.all_news_srl);

        mLoadingMessages = true;
        mMoreNewsAvailable = true;

        initAppBar();

        mOnCreateCalled = true;

        if (news.size() == 0) {
            mNewsEmpty = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.all_news);
        return true;
    }

    private void initAppBar() {
        // make the toolbar replace app bar set title
        Toolbar toolbar = findViewById(R.id.all_news_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        ((NewsListAdapter) mRecyclerView.getAdapter()).removeListener();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so get-news broadcasts are handled only
        // while the screen is in the foreground.
        bindGetNewsReceiver();

        if (mOnScrollListener == null) {
            mOnScrollListener = new MyOnScrollListener();
        }
        // Re-added on each resume; onPause removes the same instance, so it is never attached
        // twice.
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new NewsSwipeRefreshListener();
        }

        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // On a later resume, a spinner still showing from a refresh started before the pause is
        // stopped. A database reload is run in its place, because the receiver was unregistered
        // while paused.
        if (!mOnCreateCalled && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
            setUpdating();
        } else if (mNewsEmpty) {
            mNewsEmpty = false;
            NewsManager.getNews(null, 4102358400000000L, null);
        }

        mOnCreateCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;

        unbindGetNewsReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void update(boolean clear, List<News> news) {
        // A page of 50 rows leaves paging enabled, while a page of 37 disables it.
        mMoreNewsAvailable = (news.size() == LOADING_CHUNKS);
        if (clear) {
            // A full reload restarts the scroll listener's count comparison from zero.
            mMessagesPreviousTotal = 0;
        }

        // An empty result leaves the adapter unchanged, but it still stops the spinner and clears
        // the loading flag.
        if (news.size() > 0) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).updateList(news);
        }

        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingMessages = false;
    }

    /**
     * Adds one item directly to the adapter without reloading from the database.
     */
    public void handleNews(News news) {
        ((NewsListAdapter) mRecyclerView.getAdapter()).addNews(news);
    }

    private void setUpdating() {
        // Sets the flags, then reloads the newest page on the UI thread after 50 ms through the
        // refresh layout's handler.
        if (mRecyclerView != null) {
            mLoadingMessages = true;
            mMoreNewsAvailable = true;
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // clear is true and the offset is 0, so the list restarts from the newest
                    // page.
                    update(true, DbManager.getInstance().getNews(4102358400000000L, 0));
                }
            }, 50);
        }
    }

    @Override
    public void handleGetNews() {
        setUpdating();
    }

    @Override
    public void onClickedOnNewsComment(String topic, MessageType messageType) {
        Intent newsIntent = null;
        // Any other message type leaves the intent null, and nothing is started.
        switch (messageType) {
            case NEWS_TEXT:
                newsIntent = new Intent(MyApplication.getContext(), NewsActivity.class);
                break;
            case NEWS_PDF:
                newsIntent = new Intent(MyApplication.getContext(), PdfNewsActivity.class);
                break;
            case NEWS_LINK:
                newsIntent = new Intent(MyApplication.getContext(), WebNewsActivity.class);
                break;
        }
        if (newsIntent != null) {
            newsIntent.putExtra("topic", topic);
            // The opened screen also receives the calling-activity extra with NewsPagerActivity's
            // main-caller value.
            newsIntent.putExtra(NewsPagerActivity.NEWS_FLIPPER_INTENT_CALLING_ACTIVITY, NewsPagerActivity.CALLING_ACTIVITY_MAIN);
            startActivity(newsIntent);
        }
    }

    /**
     * Opens VideoActivity only when the tapped item's media is a video, passing its source, its
     * topic and the NEWS_TEXT type value.
     */
    public class OnVideoClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The topic is kept as the view's tag; the cast requires that tag to be a String or
            // null.
            String topic = (String) v.getTag();
            News news = DbManager.getInstance().getNewsWithTopic(topic);
            if (topic != null && news != null && news.getMedia().getType() == MediaType.VIDEO) {
                // open video
                Intent viewVideoIntent = new Intent(AllNewsActivity.this, VideoActivity.class);
                viewVideoIntent.putExtra("media_src", news.getMedia().getSrc());
                viewVideoIntent.putExtra("topic", news.getTopic());
                viewVideoIntent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(viewVideoIntent);
            }
        }
    }

    /**
     * Routes a tapped news item by message type exactly as onClickedOnNewsComment does.
     */
    public class OnClickedOnNewsListener implements BaseNewsClickedListener {

        @Override
        public void onClickedOnNews(String topic, MessageType messageType) {
            Intent newsIntent = null;
            switch (messageType) {
                case NEWS_TEXT:
                    newsIntent = new Intent(MyApplication.getContext(), NewsActivity.class);
                    break;
                case NEWS_PDF:
                    newsIntent = new Intent(MyApplication.getContext(), PdfNewsActivity.class);
                    break;
                case NEWS_LINK:
                    newsIntent = new Intent(MyApplication.getContext(), WebNewsActivity.class);
                    break;
            }

            if (newsIntent != null) {
                newsIntent.putExtra("topic", topic);
                newsIntent.putExtra(NewsPagerActivity.NEWS_FLIPPER_INTENT_CALLING_ACTIVITY, NewsPagerActivity.CALLING_ACTIVITY_MAIN);
                startActivity(newsIntent);
            }
        }
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        private final static int VISIBLE_ITEMS_TRESHOLD = 10;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Glide image loading pauses during vertical movement and resumes when a scroll event
            // has no vertical change or scrolling goes idle.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }

            mVisibleItemCount = mRecyclerView.getChildCount();
            mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
            mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            if (mLoadingMessages) {
                // Example: the previous total is 50 and a page arrives making 100, so loading ends
                // and 100 becomes the new baseline.
                if (mTotalItemCount > mMessagesPreviousTotal) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }
            } else if (mMoreNewsAvailable && mTotalItemCount >= LOADING_CHUNKS && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= VISIBLE_ITEMS_TRESHOLD) {
                update(false, DbManager.getInstance().getNews(((NewsListAdapter) mRecyclerView.getAdapter()).getOldestTimestamp(), mRecyclerView.getAdapter().getItemCount()));
                // update has just cleared the loading flag; setting it again here makes the next
                // scroll wait until the total exceeds this count.
                mMessagesPreviousTotal = mTotalItemCount;
                mLoadingMessages = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Guarantees that image requests resume once scrolling stops, even after a last event
            // with nonzero dy.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

    }

    /**
     * A swipe runs the same delayed database reload as a get-news broadcast.
     */
    private class NewsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            setUpdating();
        }
    }

    private void bindGetNewsReceiver() {
        // A fresh receiver is made on each bind, with this activity registered as its handler.
        mGetNewsRcv = new GetNewsReceiver();
        mGetNewsRcv.registerHandler(this);
        // The action name is built from the company prefix.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        // High priority within the ordered local broadcast manager.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGetNewsRcv, intentFilter);
    }

    private void unbindGetNewsReceiver() {
        // Makes unbinding a no-op when nothing is bound; clearing the field makes repeated calls
        // harmless.
        if (mGetNewsRcv != null) {
            mGetNewsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGetNewsRcv);
            mGetNewsRcv = null;
        }
    }
}
