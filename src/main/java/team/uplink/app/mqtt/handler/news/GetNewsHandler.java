package team.uplink.app.mqtt.handler.news;

/**
 * Callback for the news list stored on the device.
 */
public interface GetNewsHandler {

    void handleGetNews();
}
