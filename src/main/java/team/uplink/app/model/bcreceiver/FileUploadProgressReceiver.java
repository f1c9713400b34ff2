/*
 * Keeps the progress handlers that screens register. On each broadcast it reads the message id and
 * percent from the intent and passes them to each handler in registration order.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.FileUploadProgressHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

/**
 * Delivers the progress of a media upload to every FileUploadProgressHandler.
 */
public class FileUploadProgressReceiver extends LocalBroadcastReceiver {

    private List<FileUploadProgressHandler> mHandlers = new ArrayList<>();

    public void registerHandler(FileUploadProgressHandler handler) {
        // Duplicates by equals are skipped, so a handler gets each step once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileUploadProgressHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String msgId = intent.getStringExtra("FILE_UPLOAD_PROGRESS_ID");
        // A broadcast without the percent extra reports 0.
        int progress = intent.getIntExtra("FILE_UPLOAD_PROGRESS_PERCENT", 0);
        // No handler may register or unregister during this loop, since the ArrayList iterator
        // fails on a change.
        for (FileUploadProgressHandler handler : mHandlers) {
            handler.handleFileUploadProgress(msgId, progress);
        }
    }
}
