/*
 * Shows one news item as a PDF, taking the item either from the database by topic or from a JSON
 * copy in the extras or saved state. A JSON-only item whose file is already stored is rendered at
 * once. Otherwise MediaManager is asked to download the file, and the activity waits for
 * broadcasts. Three receivers, bound in onResume and unbound in onPause, deliver news updates,
 * stored-file events and stored-file errors, and each handler posts its view work to the UI
 * thread. The last page seen is tracked so that a reload reopens it.
 */
package team.uplink.app.ui.controller.activities.news;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.gson.GsonBuilder;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * This {@link android.app.Activity} displays a PDF news item.
 */
public class PdfNewsActivity extends BaseNewsActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener,
        FileStoredHandler, FileStoredErrorHandler, NewsUpdatedHandler {

    /*
    ############################# Variables #############################
     */
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    /**
     * Each bind call creates its receiver anew, and the matching unbind sets it back to null.
     */
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;

    private PDFView mPdfView;
    private ProgressBar mProgressBar;

    /**
     * Last page reported by the PDF view, used as the start page whenever showPdf loads the file
     * again.
     */
    private int mPageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get saved data if activity was created anew after destroying
        String storedJson = null;
        setContentView(R.layout.fragment_news_pdf_item);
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
            // Gson returns null for a null string, so an intent with neither topic nor JSON ends
            // in finish below.
            mNews = new GsonBuilder().create().fromJson(storedJson, News.class);
            // Marks the item as not coming from the database; this decides below whether a stored
            // file may be shown directly.
            mIsNormalNews = false;
        } else {
            mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
        }
        if (mNews == null) {
            finish();
        } else {

            TextView titleTV = findViewById(R.id.news_item_title_tv);

            // find
            mPdfView = findViewById(R.id.pdfView);
            mProgressBar = findViewById(R.id.progress_bar);

            if (mNews != null) {
                // set title
                titleTV.setText(mNews.getTitle());

                // The bar stays visible until loadComplete or a failed transmission hides it.
                mProgressBar.setVisibility(View.VISIBLE);

                // Only an item from JSON is shown from an existing file. An item from the database
                // always goes through downloadMedia, and its display then waits for
                // handleNewsUpdated or handleFileStoredMessage.
                if (!mIsNormalNews && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()))) {
                    showPdf();
                } else {
                    MediaManager.getInstance().downloadMedia(mNews.getText(), MessageType.NEWS_PDF, mNews.getTopic(), false);
                }

                initSkittles();

                initAppBar();

            }
            // For an item built from JSON, mTopic is null at this call.
            NewsManager.sendNewsRead(null, mTopic);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The three receivers exist only between onResume and onPause, so broadcasts sent while
        // paused reach no handler here.
        bindNewsUpdatedReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();

        NotificationManager notificationManager = (NotificationManager) MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationsManager.NEWS_INDEX);
    }

    @Override
    protected void onPause() {
        unbindNewsUpdatedReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();

        super.onPause();
    }

    @Override
    public void handleNewsUpdated(News receivedNews) {
        // Only an update of the shown item replaces it.
        if (receivedNews != null && receivedNews.getTopic().equals(mNews.getTopic())) {
            mNews = receivedNews;
            runOnUiThread(() -> {
                // Statuses other than these two leave the screen as it is.
                switch (receivedNews.getMediaDownloadStatus()) {
                    case DOWNLOADED:
                        showPdf();
                        break;

                    case TRANSMISSION_FAILED:
                        mProgressBar.setVisibility(View.GONE);
                        Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.loading_failed));
                        break;
                }
            });
        }
    }

    private void bindNewsUpdatedReceiver() {
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(this);
        // The action is the company prefix followed by a fixed suffix, so the sender must build
        // the same string for this receiver to be reached.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Registration goes through the app's order-enabled local broadcast manager, and the
        // matching unbind removes it from that same manager.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mNewsUpdatedRcv, filter);
    }

    private void unbindNewsUpdatedReceiver() {
        // The null check lets unbind run when no bind happened, and clearing the field keeps a
        // second call from unregistering again.
        if (mNewsUpdatedRcv != null) {
            mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mNewsUpdatedRcv);
            mNewsUpdatedRcv = null;
        }
    }

    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredReceiver, filter);
    }

    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredErrorReceiver, filter);
    }

    private void unbindFileStoredErrorReceiver() {
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    private void showPdf() {
        // The file path is built from the FILE storage location and the item's text. The view
        // opens at mPageNumber with vertical scrolling and 10 dp between pages, and this activity
        // acts as the page, load and error listener.
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light));

        mPdfView.fromFile(new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText())))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onPageError(this)
                .load();
    }

    private void initAppBar() {
        setSupportActionBar(findViewById(R.id.news_item_toolbar));
    }


    @Override
    public void onPageChanged(int page, int pageCount) {
        // Kept so that a later showPdf call, for example after a news update, returns to this
        // page.
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        // Finishing the load ends the progress shown since onCreate.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // A page that fails to render shows the same generic PDF error as a failed file store and
        // leaves the progress bar as it is.
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }

    @Override
    public void handleFileStoredMessage(String id, String topic) {
        // Reacts only to stores whose topic matches this item's topic and whose file is present.
        // Other topics are ignored.
        if (topic.equalsIgnoreCase(mNews.getTopic()) &&
                MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.NEWS_PDF, mNews.getText()))) {
            // Topics are compared ignoring case; on a match, the PDF is loaded on the UI thread.
            runOnUiThread(() -> {
                showPdf();
            });
        }
    }

    @Override
    public void handleFileStoredErrorMessage(String id, String topic) {
        // Every stored-file error broadcast shows the generic error, whatever its topic.
        runOnUiThread(() -> {
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
        });
    }

}
