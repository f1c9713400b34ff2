/*
 * Shows the PDF file stored for a chat media message, found by the "id" extra, in a vertically
 * scrolling PDF viewer. The message is looked up in the database and its storage path is computed
 * by MediaUtils. The screen finishes before any view setup if the id is missing, the message is
 * not a MediaMessage, or the file does not exist. A progress bar stays visible until the viewer
 * reports the document loaded, and a page that fails to render shows an unknown-error message for
 * the file type.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;

/**
 * The stored PDF file of a chat message ("id"), in the layout of PdfActivity. A message that is not
 * stored, or whose file is missing, closes the screen.
 */
public class ChatPdfActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_pdf);
        String id = getIntent().getStringExtra("id");
        CommMessage message = id == null ? null : DbManager.getInstance().getMessage(id);
        // The instanceof test is also false for a null message, so a missing id or a message that
        // is not stored gives a null path.
        String path = message instanceof MediaMessage ? MediaUtils.Storage.getMediaMessageStoragePath((MediaMessage) message, false) : null;
        // finish() does not end onCreate by itself, so the return keeps the views below from being
        // set up for a screen that is closing.
        if (path == null || !MediaUtils.fileExists(path)) {
            finish();
            return;
        }
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        PDFView pdfView = findViewById(R.id.pdfView);
        pdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light));
        pdfView.fromFile(new File(path))
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(pages -> progressBar.setVisibility(View.GONE))
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError((page, t) -> ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.FILE))
                .load();
    }
}
