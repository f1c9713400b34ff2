package team.uplink.app.model.handler;

/**
 * Callback with a short message to show.
 */
public interface SnackBarMessageHandler {

    void handleSnackbarMessage(String text);
}
