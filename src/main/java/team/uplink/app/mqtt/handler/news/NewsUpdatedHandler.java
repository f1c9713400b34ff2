package team.uplink.app.mqtt.handler.news;

import team.uplink.app.model.objects.News;

/**
 * Callback with a news item that changed.
 */
public interface NewsUpdatedHandler {

    void handleNewsUpdated(News news);
}
