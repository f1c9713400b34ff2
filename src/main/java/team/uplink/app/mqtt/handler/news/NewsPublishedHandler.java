package team.uplink.app.mqtt.handler.news;

import team.uplink.app.model.objects.News;

/**
 * Callback with a news item that was published.
 */
public interface NewsPublishedHandler {

    void handleNewsPublished(News news);
}
