/*
 * Downloads the media file of a stored chat message to local storage and records the result on
 * that message. doInBackground looks the message up by id and treats it as a MediaMessage. If the
 * file already exists at the message's storage path, it marks the message downloaded without using
 * the network. Otherwise it enqueues an authenticated GET on the shared HTTP client and returns at
 * once, so all result handling happens later in the OkHttp callback. The callback streams the body
 * to disk, broadcasting percentage progress, then finishes through onMediaDownloaded; each failure
 * path marks the message TRANSMISSION_FAILED, saves it and broadcasts a status change.
 */
package team.uplink.app.model.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class GetChatMediaTask extends AsyncTask<Void, Void, Void> {

    private final String mMediaSrc;
    private final String mId;
    private final String mTopic;
    private final boolean mShowMedia;
    /**
     * Step in bytes between progress broadcasts, package-private so GetMediaTask reuses it; with
     * 32000, reports fire after passing 32000, 64000, 96000 bytes and so on.
     */
    static final long HURDLE_SIZE = 32000;

    /**
     * src is the server-side media name used to build the download URL and, on success, stored as
     * the message's media source and name; showMedia is only passed through to the final status
     * broadcast.
     */
    public GetChatMediaTask(String src, String id, String topic, boolean showMedia) {
        mMediaSrc = src;
        mId = id;
        mTopic = topic;
        mShowMedia = showMedia;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // If no message is stored under this id, the task ends without downloading or broadcasting
        // anything.
        final CommMessage msg = DbManager.getInstance().getMessage(mId);
        if (msg != null) {
            // The cast assumes the id belongs to a media message; any other CommMessage subtype
            // throws ClassCastException here.
            final MediaMessage mediaMsg = (MediaMessage) msg;
            final String filepath = MediaUtils.Storage.getMediaMessageStoragePath(mediaMsg, false);
            // A file already at the storage path counts as a finished download, which is why
            // failed downloads below delete their partial file.
            if (!MediaUtils.fileExists(filepath)) {
                Request request = new Request.Builder()
                        .url(MediaUtils.getChatMessageGetUrl(mMediaSrc, mTopic))
                        .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                        .build();
                // enqueue runs the request on OkHttp's dispatcher, so doInBackground returns null
                // before the download finishes and both callbacks run off the AsyncTask thread.
                HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // msg and mediaMsg are the same object, so reinserting msg persists the
                        // failed status; listeners get showMedia false.
                        mediaMsg.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        DbManager.getInstance().insertMessage(msg);
                        MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Only status 200 is treated as success; any other code, including other
                        // 2xx codes, takes the failure branch below.
                        if (response.code() == 200) {
                            try {
                                File file = new File(filepath);
                                // Missing parent directories are created first, otherwise opening
                                // the output stream would fail.
                                if (!file.getParentFile().exists())
                                    file.getParentFile().mkdirs();
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                FileOutputStream outputStream = new FileOutputStream(file);
                                try {
                                    InputStream in = response.body().byteStream();

                                    // contentLength is -1 when the server sends no length, which
                                    // turns off the progress reports in the loop.
                                    final long contentLength = response.body().contentLength();

                                    BufferedInputStream input = new BufferedInputStream(in);

                                    long total = 0;
                                    long nextHurdle = 1;
                                    byte data[] = new byte[1024 * 8];
                                    int count;

                                    while ((count = input.read(data)) != -1) {
                                        total += count;

                                        outputStream.write(data, 0, count);

                                        // Report progress, when the length is known, each time another HURDLE_SIZE bytes have been written
                                        if (contentLength > 0 && total > HURDLE_SIZE * nextHurdle) {
                                            nextHurdle++;
                                            // Multiplying by 100 before dividing keeps integer
                                            // precision: 64008 bytes of 200000 gives 6400800 /
                                            // 200000 = 32 percent.
                                            Log.i("download progress", "async progress: " + ((int) ((100 * total) / contentLength)));
                                            MessageBroadcaster.broadcastDownloadProgress(MessageType.TEXT, msg.getTopic(), msg.getId(), (int) ((100 * total) / contentLength));
                                        }
                                    }
                                } finally {
                                    // The finally block closes the file even when reading throws,
                                    // before the catch below deletes the partial file.
                                    outputStream.flush();
                                    outputStream.close();
                                }

                                // Reached only after the stream is flushed and closed, so the file
                                // is complete when it is marked downloaded and scanned.
                                onMediaDownloaded(mediaMsg, filepath);


                            } catch (OutOfMemoryError | IOException e) {
                                // Removing the partial file keeps the existence check above from
                                // treating it as complete on a later run; OutOfMemoryError is
                                // handled the same way as an IOException.
                                new File(filepath).delete();
                                mediaMsg.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                DbManager.getInstance().insertMessage(msg);
                                MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);
                            }
                        } else {
                            // The body is never read on this path, so the response is closed here
                            // to release its connection.
                            response.close();
                            mediaMsg.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbManager.getInstance().insertMessage(msg);
                            MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);
                        }
                    }
                });
            } else {
                onMediaDownloaded(mediaMsg, filepath);
            }
        }
        return null;
    }

    /**
     * Only IMAGE, VIDEO and FILE messages are updated; any other type falls through the switch
     * with no database write and no broadcast. For the handled types it stores the server-side src
     * as both media source and name, saves the message, has the media scanner index the file, then
     * broadcasts the change with mShowMedia.
     */
    private void onMediaDownloaded(MediaMessage msg, String filepath) {
        switch (msg.getType()) {
            case IMAGE:
            case VIDEO:
            case FILE:
                msg.setMediaSrc(mMediaSrc);
                msg.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                msg.setMediaName(mMediaSrc);
                DbManager.getInstance().insertMessage(msg);
                File file = new File(filepath);
                // ACTION_MEDIA_SCANNER_SCAN_FILE asks the system media scanner to index the file
                // so other apps can see it.
                MyApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, mShowMedia);
                break;
        }
    }
}
