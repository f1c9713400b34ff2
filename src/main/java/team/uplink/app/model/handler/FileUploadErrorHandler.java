package team.uplink.app.model.handler;

/**
 * Callback for a media upload that failed.
 */
public interface FileUploadErrorHandler {

    void handleFileUploadError(String topic, String msgId);
}
