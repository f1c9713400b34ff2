/*
 * Downloads a news video to local storage and keeps the topic's News record in step with the
 * result. doInBackground loads the News first and does nothing if none exists. Otherwise it
 * enqueues an authenticated GET and returns, and the callback streams the body to the VIDEO
 * storage path for the source. On success it sets the media source, marks the record DOWNLOADED,
 * saves it, has the media scanner index the file and broadcasts a news update. Each failure path
 * marks the record TRANSMISSION_FAILED, saves it and broadcasts the update instead. No progress is
 * reported.
 */
package team.uplink.app.model.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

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
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class GetNewsVideoTask extends AsyncTask<Void, Void, Void> {

    private String mMediaSrc;
    private String mTopic;

    public GetNewsVideoTask(String mediaSrc, String topic) {
        mMediaSrc = mediaSrc;
        mTopic = topic;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The callbacks change and save this instance, which was loaded before the request was
        // sent.
        final News news = DbManager.getInstance().getNewsWithTopic(mTopic);
        if (news != null) {
            // The path is fixed before enqueueing so the write and the media scan use the same
            // file.
            final String filepath = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mMediaSrc);
            Request request = new Request.Builder()
                    .url(MediaUtils.getNewsMediaGetUrl(mMediaSrc, mTopic))
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .build();
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbManager.getInstance().insertNews(news);
                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only status 200 counts as success; other codes mark the download failed.
                    if (response.code() == 200) {
                        File file = new File(filepath);
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        // Opening the stream is outside the try, so an error here leaves through
                        // the throws clause without updating the record.
                        FileOutputStream outputStream = new FileOutputStream(filepath);
                        try {
                            InputStream in = response.body().byteStream();
                            byte[] data = new byte[1024 * 8];
                            int count;
                            // Copies in 8 KiB chunks straight from the body stream, without
                            // buffering or progress broadcasts.
                            while ((count = in.read(data)) != -1) {
                                outputStream.write(data, 0, count);
                            }
                        } catch (IOException e) {
                            // The partial file is removed and the failure is recorded through
                            // onFailure; the finally block still closes the stream before the
                            // return completes.
                            file.delete();
                            onFailure(call, e);
                            return;
                        } finally {
                            outputStream.flush();
                            outputStream.close();
                        }
                        // The record points at the new file only after the stream is closed and
                        // the write succeeded.
                        news.getMedia().setSrc(mMediaSrc);
                        news.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                        DbManager.getInstance().insertNews(news);
                        // The media scanner broadcast makes the saved video visible to other apps.
                        MyApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        MessageBroadcaster.broadcastNewsUpdated(mTopic);
                    } else {
                        // Closing the unread response releases its connection.
                        response.close();
                        news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        DbManager.getInstance().insertNews(news);
                        MessageBroadcaster.broadcastNewsUpdated(mTopic);
                    }
                }
            });
        }
        return null;
    }
}
