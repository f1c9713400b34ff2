/*
 * Forwards a vote update to registered handlers. onReceive takes the opinion topic and a JSON
 * array of poll options from the extras. It decodes the array with Gson into PollOption objects
 * and calls each handler with both values in registration order. The broadcast is consumed first,
 * and the handler list is the receiver's only state.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;

public class VoteReceiver extends LocalBroadcastReceiver {

    private List<VotesHandler> mVotesHandlers = new ArrayList<>();

    public void registerHandler(VotesHandler handler) {
        if (!mVotesHandlers.contains(handler)) {
            mVotesHandlers.add(handler);
        }
    }

    public void unregisterHandler(VotesHandler handler) {
        mVotesHandlers.remove(handler);
    }

    public void clearHandlers() {
        mVotesHandlers.clear();
    }

    public boolean hasHandlers() {
        return mVotesHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle bundle = intent.getExtras();
        // The topic is not checked, so handlers can receive a null topic together with a parsed
        // option list.
        String opinionTopic = bundle.getString("OPINION_VOTE_TOPIC");
        String optionsJson = bundle.getString("OPINION_VOTE_JSON");
        Gson gson = new GsonBuilder().create();
        // Whether dispatch happens depends only on the JSON extra. A missing or empty value gives
        // null and stops dispatch, while malformed JSON throws.
        List<PollOption> pollOptions = gson.fromJson(optionsJson, new TypeToken<List<PollOption>>() {
        }.getType());
        if(pollOptions!= null ) {
            for (VotesHandler handler : mVotesHandlers) {
                // Every handler receives the same list object, so changes made by one handler are
                // seen by the handlers after it.
                handler.handleVote(opinionTopic, pollOptions);
            }
        }
    }
}
