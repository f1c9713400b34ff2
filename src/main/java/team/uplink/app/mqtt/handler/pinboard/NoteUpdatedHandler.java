package team.uplink.app.mqtt.handler.pinboard;

/**
 * Callback for a note that changed.
 */
public interface NoteUpdatedHandler {

    void handleNoteUpdated(String topic, String noteId);
}
