package team.uplink.app.model.handler;

/**
 * Callback with the progress of a media upload, in percent.
 */
public interface FileUploadProgressHandler {

    void handleFileUploadProgress(String msgId, int progress);
}
