/*
 * Keeps the handlers that screens register. On each broadcast it reads the topic and message id
 * from the intent and hands both to the handlers in registration order.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.FileUploadErrorHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

/**
 * Delivers a failed media upload to every FileUploadErrorHandler.
 */
public class FileUploadErrorReceiver extends LocalBroadcastReceiver {

    private List<FileUploadErrorHandler> mHandlers = new ArrayList<>();

    public void registerHandler(FileUploadErrorHandler handler) {
        // A handler already in the list, by equals, is not added again, so each handler hears a
        // failure once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(FileUploadErrorHandler handler) {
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
        // Runs before the handlers, even when none are registered.
        consumeBroadcast();
        String topic = intent.getStringExtra("FILE_UPLOAD_ERROR_TOPIC");
        String msgId = intent.getStringExtra("FILE_UPLOAD_ERROR_ID");
        // Handlers must not register or unregister during this loop, since the list's iterator
        // fails on a change.
        for (FileUploadErrorHandler handler : mHandlers) {
            handler.handleFileUploadError(topic, msgId);
        }
    }
}
