/*
 * Shows a swipeable pager of media messages, starting at the message whose id comes from the
 * intent or the saved state, and grows the list in chunks as the user nears either end. onCreate
 * loads that message and a chunk around it from DbManager, builds the MediaPagerAdapter and jumps
 * to the starting page. It finishes the activity instead if the id or the message is missing. The
 * inner listener is attached in onResume and removed in onPause; it tracks the viewed id and
 * fetches newer or older messages when the last or first page is selected. Two flags stop further
 * fetches in a direction once a fetch comes back short.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.misc.MediaPagerAdapter;
import team.uplink.app.ui.controller.fragments.misc.VideoFragment;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class MediaPagerActivity extends BaseActivity {
    /**
     * Number of messages requested per DbManager call; a result shorter than this marks that
     * direction as exhausted.
     */
    private static final int PAGER_LOADING_CHUNKS = 10;
    /**
     * Older messages are fetched only while the selected position is below this value, so with 1
     * only on page 0.
     */
    private static final int PAGER_LOADING_THRESHOLD = 1;
    public static final int CALLING_ACTIVITY_MAIN = 0;
    public static final int CALLING_ACTIVITY_NEWS_LIST = 1;
    public static final int CALLING_ACTIVITY_OTHER = 2;
    public static final String NEWS_FLIPPER_INTENT_CALLING_ACTIVITY = "calling_activity";


    private MediaPageChangedListener mPageChangedListener;
    private MediaPagerAdapter mPagerAdapter;
    private ViewPagerFixed mPager;

    /**
     * Id of the message on screen; onPageSelected keeps it current and onSaveInstanceState stores
     * it, so a recreated activity reopens on the last viewed page rather than the first one.
     */
    private String mId;
    private String mCurrentId;
    private String mTopic;
    /**
     * Passed unchanged to every DbManager query; it defaults to true when the intent or bundle
     * lacks it.
     */
    private boolean mWithBlocked;
    /**
     * Both start true once a message is found, and are only ever switched off by a short fetch.
     */
    private boolean mNewerMediaAvailable;
    private boolean mOlderMediaAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flipper);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The first launch reads the intent and a recreation reads the bundle; both then build the
        // pager the same way.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mId = extras.getString("id", null);
                mWithBlocked = extras.getBoolean("withBlocked", true);
                if (mId != null) {
                    mCurrentId = mId;
                    CommMessage message = DbManager.getInstance().getMessage(mId);
                    if (message != null) {
                        mTopic = message.getTopic();
                        mOlderMediaAvailable = true;
                        mNewerMediaAvailable = true;
                        List<CommMessage> messages = DbManager.getInstance().getImageMessagesAroundTime(message, PAGER_LOADING_CHUNKS, mWithBlocked);
                        mPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), messages);
                        mPager = findViewById(R.id.news_flipper_pager);
                        mPager.setAdapter(mPagerAdapter);
                        // Expects the list from getImageMessagesAroundTime to contain the starting
                        // message itself; false jumps there without a scroll animation.
                        mPager.setCurrentItem(messages.indexOf(message), false);
                    }
                    else {
                        finish();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
        else {
            // The restore path leaves mCurrentId unset and only repeats the pager setup, using the
            // id saved from the last selected page.
            mId = savedInstanceState.getString("id", null);
            mWithBlocked = savedInstanceState.getBoolean("withBlocked", true);
            if (mId != null) {
                CommMessage message = DbManager.getInstance().getMessage(mId);
                if (message != null) {
                    mTopic = message.getTopic();
                    mOlderMediaAvailable = true;
                    mNewerMediaAvailable = true;
                    List<CommMessage> messages = DbManager.getInstance().getImageMessagesAroundTime(message, PAGER_LOADING_CHUNKS, mWithBlocked);
                    mPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), messages);
                    mPager = findViewById(R.id.news_flipper_pager);
                    mPager.setAdapter(mPagerAdapter);
                    mPager.setCurrentItem(messages.indexOf(message), false);
                }
                else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", mId);
        outState.putBoolean("withBlocked", mWithBlocked);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mId = savedInstanceState.getString("id", null);
        mWithBlocked = savedInstanceState.getBoolean("withBlocked", true);
        if (mId != null) {
            // Runs after onCreate and recomputes the topic from the same saved id.
            mTopic = DbManager.getInstance().getMessage(mId).getTopic();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is created again here because onPause sets it to null.
        if (mPageChangedListener == null) {
            mPageChangedListener = new MediaPageChangedListener();
        }
        // mPager stays null when onCreate finished early, so no listener is attached then.
        if (mPager != null) {
            mPager.addOnPageChangeListener(mPageChangedListener);
        }
    }

    @Override
    protected void onPause() {
        // Removing the listener on each pause keeps onResume from registering it twice.
        if (mPager != null) {
            if (mPageChangedListener != null) {
                mPager.removeOnPageChangeListener(mPageChangedListener);
                mPageChangedListener = null;
            }
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // An IllegalArgumentException thrown while dispatching a touch is swallowed, and the
            // event is reported as consumed instead of crashing the activity.
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public class MediaPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps mId on the viewed message so the saved state follows the user's swipes.
            mId = mPagerAdapter.getMessageIdAt(position);
            // Video pages are told of the page change through their fragment, found by the
            // adapter's item type.
            if (mPagerAdapter.getItemType(position) == MessageType.VIDEO) {
                ((VideoFragment) mPagerAdapter.getItem(position)).onPageChanged();
            }
            // Load further messages when the pager reaches either end
            if (position == mPagerAdapter.getCount() - 1 && mNewerMediaAvailable) {
                // Only the newer branch runs when the pager has one page, since position 0 is then
                // also the last page.
                CommMessage message = mPagerAdapter.getLastItem();
                List<CommMessage> messages = DbManager.getInstance().getNewerImageMessages(message, PAGER_LOADING_CHUNKS, mWithBlocked);
                // For example, 4 messages returned against a chunk of 10 clears the flag; exactly
                // 10 keeps it, so the next visit to the end queries again and may get an empty
                // list.
                if (messages.size() < PAGER_LOADING_CHUNKS) {
                    mNewerMediaAvailable = false;
                }
                if (messages.size() > 0) {
                    // DbManager's order is reversed before handing the list to the adapter; the
                    // boolean passed to addMessages differs between the two branches.
                    Collections.reverse(messages);
                    mPagerAdapter.addMessages(messages, false);
                }
            }
            else if (position < PAGER_LOADING_THRESHOLD && mOlderMediaAvailable) {
                CommMessage message = mPagerAdapter.getFirstItem();
                List<CommMessage> messages = DbManager.getInstance().getOlderImageMessages(message, PAGER_LOADING_CHUNKS, mWithBlocked);
                if (messages.size() < PAGER_LOADING_CHUNKS) {
                    mOlderMediaAvailable = false;
                }
                if (messages.size() > 0) {
                    Collections.reverse(messages);
                    mPagerAdapter.addMessages(messages, true);
                    // Inserting k pages before the current one moves it to position + k. For
                    // example, position 0 with 10 older messages loaded becomes item 10, so the
                    // same message stays on screen.
                    mPager.setCurrentItem(position + messages.size(), false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
