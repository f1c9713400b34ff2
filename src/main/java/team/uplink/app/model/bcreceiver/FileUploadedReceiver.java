/*
 * Keeps the completion handlers that screens register. On each broadcast it reads the topic, the
 * old id and the new id from the intent and passes all three to each handler in registration
 * order.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.FileUploadedHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

/**
 * Delivers a completed media upload to every FileUploadedHandler, with the old and the new id in
 * the order of the broadcast.
 */
public class FileUploadedReceiver extends LocalBroadcastReceiver {

    private List<FileUploadedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(FileUploadedHandler handler) {
        // A handler equal to one already listed is skipped, so each handler gets a completion
        // once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileUploadedHandler handler) {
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
        String topic = intent.getStringExtra("FILE_UPLOADED_TOPIC");
        // The old and new ids come from separate extras and are passed on unchecked; either is
        // null when its extra is missing.
        String oldId = intent.getStringExtra("FILE_UPLOADED_OLD_ID");
        String newId = intent.getStringExtra("FILE_UPLOADED_NEW_ID");
        for (FileUploadedHandler handler : mHandlers) {
            handler.handleFileUploaded(topic, oldId, newId);
        }
    }
}
