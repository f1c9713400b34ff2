/*
 * Shows one news item as a web page whose URL is the item's text, found by topic in the database
 * or parsed from JSON in the extras or saved state. The page loads through setUpdating, which
 * starts the pull-to-refresh spinner and the WebView load, and onPageFinished stops the spinner
 * again. onResume installs the refresh handler and reloads a page that was left loading while
 * paused; mOnCreateCalled keeps the first resume after onCreate from loading twice. A scroll
 * listener added in onStart and removed in onStop allows pulling only at the top of the page.
 * Going back blanks the view and clears its cache.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * This {@link android.app.Activity} displays one web view news item.
 */
public class WebNewsActivity extends BaseNewsActivity {

    /*
    ############################# Variables #############################
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebView mWebView;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    /**
     * True only from the end of onCreate until the next onResume has run.
     */
    private boolean mOnCreateCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get saved data if activity was created anew after destroying
        String storedJson = null;

        setContentView(R.layout.fragment_news_web_item);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTopic = extras.getString("topic", null);
                storedJson = extras.getString("json", null);
            }
        } else {
            mTopic = savedInstanceState.getString("topic", null);
            storedJson = savedInstanceState.getString("json", null);
        }
        // we might have a topic, or a json string of news data  in our args
        // try and set news by lookup with topic first. should we have no topic
        // and got our news as json parse it
        if (mTopic == null) {
            // Gson returns null for a null string, so with neither topic nor JSON the activity
            // finishes below.
            mNews = new GsonBuilder().create().fromJson(storedJson, News.class);
            mIsNormalNews = false;
        } else {
            mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
        }
        // The item's text is the URL to load, so an item without text cannot be shown.
        if (mNews == null || mNews.getText() == null) {
            finish();
        } else {
            //set title
            TextView title = findViewById(R.id.news_item_title_tv);
            title.setText(mNews.getTitle());

            mSwipeRefreshLayout = findViewById(R.id.news_srl);

            //and webView
            mWebView = findViewById(R.id.news_webview);

            // JavaScript is on, and the wide viewport with overview mode lets a page laid out for
            // a wide screen fit the view width.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.setWebChromeClient(new WebChromeClient());

            mWebView.getSettings().setLoadsImagesAutomatically(true);

            // Every request carries this fixed user agent string instead of the WebView default.
            mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");

            //allow zoom but hide the zoom controls
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            initSkittles();

            initAppBar();

            // For an item built from JSON, mTopic is null at this call.
            NewsManager.sendNewsRead(null, mTopic);

            setUpdating();
            mOnCreateCalled = true;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String topic = savedInstanceState.getString("topic");
        // Runs after onStart. Only an item from the database is read again by the saved topic; one
        // built from JSON keeps the object parsed in onCreate.
        if (mIsNormalNews) {
            mNews = DbManager.getInstance().getNewsWithTopic(topic);
        }
    }

    @Override
    protected void onResume() {

        // A new refresh listener replaces the old one on every resume.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, a pull is cancelled at once and a toast is shown. Online, the page is
                // loaded again.
                if (!ConnectionDetector.isConnectingToInternet(MyApplication.getContext())) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_internet_connection);
                } else {
                    setUpdating();
                }
            }
        });

        // refresh webview
        if (!mOnCreateCalled && mSwipeRefreshLayout != null) {
            // Reached only on a resume that does not follow onCreate directly. Example: onCreate
            // starts a load and sets mOnCreateCalled, so the first onResume skips this block and
            // clears the flag. If the activity is later paused while the spinner is still on, the
            // next resume stops it and loads the URL again.
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
                setUpdating();
            }
        }
        mOnCreateCalled = false;

        NotificationManagerCompat.from(MyApplication.getContext()).cancel(NotificationsManager.NEWS_INDEX);
        super.onResume();
    }

    private void setUpdating() {
        // Both the spinner and loadUrl run 50 ms later on the UI thread through the layout's
        // message queue, so each call starts a new load of the same URL.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mWebView.loadUrl(mNews.getText());
            }
        }, 50);
    }

    @Override
    public void onStart() {
        super.onStart();

        //allow pull-to-refresh only while the web view is scrolled to the top
        mSwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mWebView.getScrollY() == 0) mSwipeRefreshLayout.setEnabled(true);
                else mSwipeRefreshLayout.setEnabled(false);
            }
        });


    }

    @Override
    public void onStop() {
        // Removes the instance stored in the field by onStart; each onStart adds a new listener
        // and keeps it there for this call.
        mSwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onStop();
    }

    private void initAppBar() {
        setSupportActionBar(findViewById(R.id.news_item_toolbar));
    }

    @Override
    public void onBackPressed() {
        // Loading a blank page replaces the shown one, and clearCache(true) removes disk cache
        // files as well before the activity closes.
        mWebView.loadUrl("about:blank");
        mWebView.clearCache(true);
        super.onBackPressed();
    }

    private void goToChat() {
        // Chat opens only once write storage access is held. If it is missing, Dexter asks for it,
        // and the chat is opened from the grant callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // Read access is requested with code 42 when missing.
                            // requestPermissions returns at once, so the chat starts while that
                            // request is still open.
                            if (ContextCompat.checkSelfPermission(WebNewsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(WebNewsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }
                            Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                            // The chat is opened for the same topic as this item.
                            intent.putExtra("topic", mNews.getTopic());

                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // The request continues without showing any rationale to the user.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            // With write access already held, the same read-permission request and chat start run
            // directly.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }
            Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", mNews.getTopic());

            startActivity(intent);
        }

    }

}
