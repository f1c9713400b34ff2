package team.uplink.app.model.handler;

/**
 * Callback for a media upload that completed; the ids come in the order of the broadcast.
 */
public interface FileUploadedHandler {

    void handleFileUploaded(String topic, String oldId, String newId);
}
