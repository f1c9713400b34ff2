/*
 * Keeps one shared instance that starts media downloads as tasks, fetches documents over the
 * shared HTTP client, starts multipart uploads of chat media, and holds the camera output paths.
 * Downloads report back through MessageBroadcaster with either a stored or an error broadcast. An
 * upload that cannot start is reported the same way, and its message is also saved with a failed
 * status. The two path fields are plain state shared through the singleton, and nothing here
 * clears them.
 */
package team.uplink.app.model.manager;

import net.gotev.uploadservice.MultipartUploadRequest;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.model.asynctasks.GetChatMediaTask;
import team.uplink.app.model.asynctasks.GetMediaTask;
import team.uplink.app.model.asynctasks.GetNewsVideoTask;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.objects.enums.UploadType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

/**
 * Starts the media downloads and the chat media uploads, and remembers the file the camera was
 * last asked to write.
 */
public class MediaManager {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static MediaManager sMediaManager;

    private String mLastPictureTakenPath;
    private String mLastVideoTakenPath;

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static MediaManager getInstance() {
        if (sMediaManager == null) {
            sMediaManager = new MediaManager();
        }
        return sMediaManager;
    }

    /**
     * Passes every argument to GetChatMediaTask and returns once the task is started; that task
     * handles the result.
     */
    public void downloadChatMedia(String mediaSrc, String messageId, String topic, boolean showMedia) {
        new GetChatMediaTask(mediaSrc, messageId, topic, showMedia).execute();
    }

    /**
     * News videos have their own task; any other news media or attachment goes through
     * GetMediaTask.
     */
    public void downloadMedia(String mediaSrc, MessageType type, String topic, boolean isAttachment) {
        // Only VIDEO takes the other branch, and isAttachment is not passed to the video task, so
        // it has no effect for videos.
        if (type == MessageType.VIDEO) {
            new GetNewsVideoTask(mediaSrc, topic).execute();
        } else {
            new GetMediaTask(mediaSrc, type, topic, isAttachment).execute();
        }
    }

    /**
     * Fetches a document into the folder of its tag, where PdfActivity looks for it.
     */
    public void downloadData(final String dataId, final String tagId) {
        // The URL that MediaUtils builds holds both the data id and the tag id, and the request
        // carries the same Basic auth header as the upload.
        Request request = new Request.Builder()
                .url(MediaUtils.getDataGetUrl(dataId, tagId))
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                .build();
        // enqueue returns at once; one of the callbacks below runs later on one of OkHttp's worker
        // threads, not the caller's.
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure with no response at all gets the same error broadcast as a bad status
                // code.
                MessageBroadcaster.broadcastFileStoredError(dataId, tagId);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Only status 200 counts as success; any other code, including another 2xx,
                    // falls through to the error broadcast below.
                    if (response.code() == 200) {
                        // Streams the body to the path MediaUtils derives from the data id and tag
                        // id; commons-io creates missing parent folders and overwrites an existing
                        // file.
                        FileUtils.copyInputStreamToFile(response.body().byteStream(), new File(MediaUtils.Storage.getStoragePath(dataId, tagId)));
                        MessageBroadcaster.broadcastFileStored(dataId, tagId);
                        // Returning here skips the error broadcast, so a stored file is not also
                        // reported as failed.
                        return;
                    }
                } catch (IOException e) {
                    // A write failure is only logged here and is then reported by the error
                    // broadcast after the try.
                    e.printStackTrace();
                }
                MessageBroadcaster.broadcastFileStoredError(dataId, tagId);
            }
        });
    }

    /**
     * The upload id is the message's local id, which DataUploadedReceiver looks up when the upload
     * ends. The message goes along as published ("e" = the local id, so the server's copy replaces
     * the local row) with the group topic.
     */
    public void sendMediaMessage(MediaMessage mediaMessage, String filename) {
        String uploadId = mediaMessage.getId();
        // Set before the payload is serialized below, so the message that goes out carries this
        // value.
        mediaMessage.setSenderId(uploadId);
        try {
            // A non-null filename replaces the message's own media name as the name of the
            // uploaded file.
            new MultipartUploadRequest(MyApplication.getContext(), uploadId, MediaUtils.getChatMessagePostUrl())
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addFileToUpload(mediaMessage.getMediaSrc(), "f", filename != null ? filename : mediaMessage.getMediaName())
                    .addParameter("x", mediaMessage.getTopic())
                    .addParameter("j", new String(MessagePayloadCreator.getBytesWithExcludes(mediaMessage), StandardCharsets.UTF_8))
                    .setNotificationConfig(MediaUtils.getUploadNotificationConfig(uploadId, UploadType.MESSAGE))
                    .setMaxRetries(MediaUtils.MAX_UPLOAD_RETRIES)
                    .startUpload();
        } catch (FileNotFoundException | MalformedURLException e) {
            // Reached when the file at the media source is not found or the post URL is malformed,
            // so no upload started. The message is saved as failed and listeners get the same
            // upload id. Failures after startUpload are not handled here.
            mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbManager.getInstance().insertMessage(mediaMessage);
            MessageBroadcaster.broadcastFileUploadError(mediaMessage.getTopic(), uploadId);
        }
    }

    /**
     * Null until a path is set.
     */
    public String getLastPictureTakenPath() {
        return mLastPictureTakenPath;
    }

    public void setLastPictureTakenPath(String lastPictureTakenPath) {
        mLastPictureTakenPath = lastPictureTakenPath;
    }

    public String getLastVideoTakenPath() {
        return mLastVideoTakenPath;
    }

    public void setLastVideoTakenPath(String lastVideoTakenPath) {
        mLastVideoTakenPath = lastVideoTakenPath;
    }
}
