/*
 * Shows a PDF kept at a local storage path built from an id and a tag, and downloads it first when
 * the file is missing. onCreate either renders the file at once or asks MediaManager to download
 * it while the progress bar stays up. While the activity is resumed, a FileStoredReceiver on
 * OrderEnabledLocalBroadcastManager forwards file-stored broadcasts to handleFileStoredMessage,
 * which renders the file when the id matches. PDFView callbacks record the current page, hide the
 * progress bar after loading and show an error for a failing page.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class PdfActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, FileStoredHandler {
    private PDFView mPdfView;
    /**
     * Last page reported by PDFView and used as the default page whenever showPdf runs. It is not
     * saved in the instance state, so a recreated activity opens at page 0.
     */
    private int mPageNumber = 0;
    private ProgressBar mProgressBar;

    /**
     * A new receiver is made on each resume and unregistered on pause, so stored-file broadcasts
     * are handled only while the activity is in the foreground.
     */
    private FileStoredReceiver mFileStoredRcv;

    private String mId;
    private String mTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_pdf);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mId = extras.getString("id", null);
                mTagId = extras.getString("tag", null);
            }
        }
        else {
            mId = savedInstanceState.getString("id", null);
            mTagId = savedInstanceState.getString("tag", null);
        }
        // Without an id there is no file path to build, so the activity closes.
        if (mId != null) {
            mPdfView = findViewById(R.id.pdfView);
            mProgressBar = findViewById(R.id.progress_bar);
            mProgressBar.setVisibility(View.VISIBLE);
            // When the file is missing, a download is requested and the progress bar stays visible
            // until the stored file is shown (handleFileStoredMessage).
            if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mId, mTagId))) {
                showPdf();
            } else {
                MediaManager.getInstance().downloadData(mId, mTagId);
            }
        }
        else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", mId);
        outState.putString("tag", mTagId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFileStoredRcv = new FileStoredReceiver();
        mFileStoredRcv.registerHandler(this);
        // The filter action is MyCompanyManager's prefix followed by a fixed suffix, and it must
        // equal the action the broadcaster sends.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredRcv,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT"));
    }


    @Override
    protected void onPause() {
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredRcv);
        super.onPause();
    }

    @Override
    public void handleFileStoredMessage(String id, String topic) {
        // MediaManager.downloadData reports the document's id and tag
        if (id.equals(mId)) {
            // Only the id is compared and the topic argument is ignored; runOnUiThread puts the
            // PDFView work on the main thread.
            runOnUiThread(this::showPdf);
        }
    }

    private void showPdf() {
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light));
        // Reopens at mPageNumber and routes the page, load and error callbacks back to this
        // activity; pages are stacked vertically with 10 units of spacing.
        mPdfView.fromFile(new File(MediaUtils.Storage.getStoragePath(mId, mTagId)))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError(this)
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        mPageNumber = page;
    }


    @Override
    public void loadComplete(int nbPages) {
        // Hides the progress bar made visible in onCreate, whether the file was already present or
        // just downloaded.
        mProgressBar.setVisibility(View.GONE);
    }


    @Override
    public void onPageError(int page, Throwable t) {
        // A failing page shows a generic error for a PDF message type; the progress bar is not
        // hidden here.
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }

}
