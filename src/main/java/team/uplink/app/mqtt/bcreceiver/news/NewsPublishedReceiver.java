/*
 * Passes a published-news broadcast on to registered listeners. onReceive takes the topic from the
 * intent extras, loads the matching News through the DbManager singleton and gives it to each
 * handler in registration order. Callers fill the handler list through the register methods before
 * the broadcast arrives, and every dispatch uses that list.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.NewsPublishedHandler;

public class NewsPublishedReceiver extends BroadcastReceiver {

    /**
     * Kept in registration order. contains() compares by equals, so a handler registered twice is
     * stored once.
     */
    private List<NewsPublishedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(NewsPublishedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsPublishedHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops an ordered broadcast here so lower-priority receivers never see it, even when no
        // handler is registered or no news is found.
        abortBroadcast();
        String topic = intent.getExtras().getString("NEWS_PUBLISHED_TOPIC");
        News news = DbManager.getInstance().getNewsWithTopic(topic);
        if(news != null) {
            for(NewsPublishedHandler handler : mHandlers) {
                handler.handleNewsPublished(news);
            }
        }
    }
}
