package team.uplink.app.mqtt.handler;

/**
 * Callback for the end of the login.
 */
public interface LoggedOutHandler {

    void handleLoggedOut();
}
