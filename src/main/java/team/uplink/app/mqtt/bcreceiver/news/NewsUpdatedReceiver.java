/*
 * Sends a news-updated event to registered handlers. onReceive reads the topic extra, looks up the
 * News through DbManager and gives the result to each handler in registration order. It extends
 * the app's LocalBroadcastReceiver and marks the broadcast consumed before any handler runs.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;

public class NewsUpdatedReceiver extends LocalBroadcastReceiver {

    /**
     * registerHandler refuses duplicates, so each handler is notified once per broadcast.
     */
    private List<NewsUpdatedHandler> mNewsUpdatedHandlers  = new ArrayList<>();

    public void registerHandler(NewsUpdatedHandler handler) {
        if (!mNewsUpdatedHandlers .contains(handler)) {
            mNewsUpdatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsUpdatedHandler handler) {
        mNewsUpdatedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mNewsUpdatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mNewsUpdatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String topic = intent.getExtras().getString("NEWS_UPDATED_TOPIC");
        News news = DbManager.getInstance().getNewsWithTopic(topic);
        // There is no null check here, so handlers run even when no stored news matches the topic
        // and must accept a null News.
        for (NewsUpdatedHandler handler : mNewsUpdatedHandlers) {
            handler.handleNewsUpdated(news);
        }
    }
}
