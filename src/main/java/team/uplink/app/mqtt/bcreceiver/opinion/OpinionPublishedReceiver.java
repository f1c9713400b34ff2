/*
 * Sends a newly published opinion to registered handlers. onReceive reads the topic from the
 * OPINION_PUBLISHED_ID extra, fetches the stored Opinion through the DbManager singleton and calls
 * each handler in registration order. It extends the platform BroadcastReceiver directly, not the
 * local receiver base class.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.mqtt.handler.opinion.OpinionPublishedHandler;

public class OpinionPublishedReceiver extends BroadcastReceiver {

    private List<OpinionPublishedHandler> mOpinionPublishedHandlers = new ArrayList<>();

    public void registerHandler(OpinionPublishedHandler handler) {
        if(!mOpinionPublishedHandlers.contains(handler)) {
            mOpinionPublishedHandlers.add(handler);
        }
    }

    public void unregisterHandler(OpinionPublishedHandler handler) {
        mOpinionPublishedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mOpinionPublishedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mOpinionPublishedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborts an ordered broadcast before anything else, so lower-priority receivers do not get
        // it even if the lookup later finds nothing.
        abortBroadcast();
        String topic = intent.getExtras().getString("OPINION_PUBLISHED_ID");
        Opinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
        // Handlers run only when the database holds an opinion for this topic.
        if(opinion != null) {
            for(OpinionPublishedHandler handler : mOpinionPublishedHandlers) {
                handler.handleOpinionPublished(opinion);
            }
        }
    }
}
