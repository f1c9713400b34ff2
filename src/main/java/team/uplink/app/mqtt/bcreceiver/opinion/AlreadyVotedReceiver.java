/*
 * Tells registered handlers that an opinion was already voted on. It passes them the opinion topic
 * and the chosen option index, both taken from the intent extras. Handlers sit in a list and are
 * notified in registration order after the broadcast is consumed.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;

public class AlreadyVotedReceiver extends LocalBroadcastReceiver {

    private List<AlreadyVotedHandler> mAlreadyVotedHandlers = new ArrayList<>();

    public void registerHandler(AlreadyVotedHandler handler) {
        if (!mAlreadyVotedHandlers.contains(handler)) {
            mAlreadyVotedHandlers.add(handler);
        }
    }

    public void unregisterHandler(AlreadyVotedHandler handler) {
        mAlreadyVotedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mAlreadyVotedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mAlreadyVotedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String opinionTopic = bundle.getString("OPINION_ALREADY_VOTED_TOPIC");
            // Defaults to -1 when the extra is absent, so handlers must treat -1 as an unknown
            // option. For example, a bundle holding only a topic leads to
            // handleAlreadyVoted(topic, -1).
            int optionIndex = bundle.getInt("OPINION_ALREADY_VOTED_OPTION", -1);
            // If the extras or the topic are missing, no handler is called.
            if (opinionTopic != null) {
                for (AlreadyVotedHandler handler : mAlreadyVotedHandlers) {
                    handler.handleAlreadyVoted(opinionTopic, optionIndex);

                }
            }
        }
    }
}
