/*
 * Downloads a news item's media or an attachment to local storage and reports the outcome through
 * broadcasts. doInBackground only builds an authenticated GET for the news media URL, enqueues it
 * and returns, so the work happens in the OkHttp callback. The callback writes the body to the
 * path derived from the type and source and broadcasts progress every GetChatMediaTask.HURDLE_SIZE
 * bytes. Afterwards, attachments get a file-stored broadcast, while NEWS_PDF and NEWS_TEXT
 * downloads set the topic's stored News to DOWNLOADED or TRANSMISSION_FAILED and broadcast a news
 * update. There is no existence check, so each run fetches the file again.
 */
package team.uplink.app.model.asynctasks;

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

import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class GetMediaTask extends AsyncTask<Void, Void, Void> {
    private String mMediaSrc;
    private final MessageType mType;
    private String mTopic;
    private boolean mIsAttachment;

    /**
     * isAttachment chooses attachment broadcasts over News record updates; type selects the
     * storage path and which news handling runs afterwards.
     */
    public GetMediaTask(String mediaSrc, MessageType type, String topic, boolean isAttachment) {
        mMediaSrc = mediaSrc;
        mType = type;
        mTopic = topic;
        mIsAttachment = isAttachment;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Request request = new Request.Builder()
                .url(MediaUtils.getNewsMediaGetUrl(mMediaSrc, mTopic))
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                .build();
        // enqueue returns immediately, so doInBackground finishes before any callback runs.
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handles network failures and also write errors passed in from onResponse. The
                // topic's News is marked failed only if one exists, but the file-stored error is
                // broadcast in every case, attachment or not.
                News news = DbManager.getInstance().getNewsWithTopic(mTopic);
                if (news != null) {
                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbManager.getInstance().insertNews(news);
                }
                MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 is treated as success; every other code goes to the else branch.
                if (response.code() == 200) {
                    String filepath = MediaUtils.Storage.getStoragePath(mType, mMediaSrc);
                    File file = new File(filepath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // An error while opening the file is not caught here and leaves onResponse
                    // through its throws clause, so neither the failure status nor an error
                    // broadcast is produced for it.
                    FileOutputStream outputStream = new FileOutputStream(filepath);
                    try {

                        InputStream in = response.body().byteStream();

                        final long contentLength = response.body().contentLength();

                        long total = 0;
                        long nextHurdle = 1;
                        byte data[] = new byte[1024 * 8];
                        int count;
                        BufferedInputStream input = new BufferedInputStream(in);
                        while ((count = input.read(data)) != -1) {
                            total += count;

                            outputStream.write(data, 0, count);

                            // Report progress, when the length is known, each time another HURDLE_SIZE bytes have been written
                            if (contentLength > 0 && total > GetChatMediaTask.HURDLE_SIZE * nextHurdle) {
                                nextHurdle++;
                                Log.i("download progress", "async progress: " + ((int) ((100 * total) / contentLength)));
                                // The id is null because news downloads are identified by topic
                                // alone.
                                MessageBroadcaster.broadcastDownloadProgress(mType, mTopic, null, (int) ((100 * total) / contentLength));
                            }
                        }
                    } catch (IOException e) {
                        // The partial file is removed and the failure is reported through
                        // onFailure; return skips the success handling, and the finally block
                        // still closes the stream before the method exits.
                        file.delete();
                        onFailure(call, e);
                        return;
                    } finally {
                        outputStream.flush();
                        outputStream.close();
                    }
                    // Reached only after a complete write.
                    if (mIsAttachment) {
                        MessageBroadcaster.broadcastFileStored(mMediaSrc, mTopic);
                    } else {
                        // After a non-attachment download, any type other than NEWS_PDF or
                        // NEWS_TEXT gets no database update and no broadcast.
                        switch (mType) {
                            case NEWS_PDF:
                                // With no stored News for the topic, a PDF still produces a
                                // file-stored broadcast, so listeners learn that it arrived.
                                News pdfNews = DbManager.getInstance().getNewsWithTopic(mTopic);
                                if (pdfNews == null)
                                    MessageBroadcaster.broadcastFileStored(mMediaSrc, mTopic);
                                else {
                                    pdfNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                                    DbManager.getInstance().insertNews(pdfNews);
                                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                }
                                break;
                            case NEWS_TEXT:
                                // Unlike the PDF case, a text download with no stored News ends
                                // without any broadcast.
                                News textNews = DbManager.getInstance().getNewsWithTopic(mTopic);
                                if (textNews != null) {
                                    textNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                                    DbManager.getInstance().insertNews(textNews);
                                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                }
                                break;
                        }
                    }
                } else {
                    // Closing the unread response releases its connection.
                    response.close();
                    if (mIsAttachment) {
                        MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
                    } else {
                        switch (mType) {
                            case NEWS_PDF:
                            case NEWS_TEXT:
                                // On an error code, both news types broadcast a news update even
                                // when no News record exists to mark as failed.
                                News news = DbManager.getInstance().getNewsWithTopic(mTopic);
                                if (news != null) {
                                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                    DbManager.getInstance().insertNews(news);
                                }
                                MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                break;
                        }
                    }
                }
            }
        });
        return null;
    }
}
