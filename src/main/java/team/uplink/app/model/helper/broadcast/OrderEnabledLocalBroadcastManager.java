/*
 * Delivers intents to receivers registered in this process, in order of IntentFilter priority,
 * either posted to the main thread or at once on the caller's thread. registerReceiver and
 * unregisterReceiver edit one shared list under that list's own lock. sendBroadcast posts a call
 * to sendBroadcastSync, which matches the intent against each filter, sorts the matches and calls
 * onReceive in turn. A LocalBroadcastReceiver that sets its consumed flag during onReceive ends
 * the delivery; a plain BroadcastReceiver cannot stop it.
 */
package team.uplink.app.model.helper.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts, like androidx LocalBroadcastManager, but ordered: the matching receivers
 * get an intent by descending IntentFilter priority (registration order among equals) until a
 * LocalBroadcastReceiver consumes it.
 */
public class OrderEnabledLocalBroadcastManager {

    private static OrderEnabledLocalBroadcastManager sInstance;

    private final Context mContext;
    private final Handler mHandler;
    private final List<Pair<BroadcastReceiver, IntentFilter>> mReceivers = new ArrayList<>();

    private OrderEnabledLocalBroadcastManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized OrderEnabledLocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, since the single instance outlives whatever activity
            // or service first asks for it.
            sInstance = new OrderEnabledLocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new Pair<>(receiver, filter));
        }
    }

    /**
     * Walks backwards so that removing an entry does not shift the ones still to visit; every
     * registration of the receiver is removed, not just the first.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                if (mReceivers.get(i).first == receiver) {
                    mReceivers.remove(i);
                }
            }
        }
    }

    /**
     * Delivers later on the main thread; the receivers are matched at delivery.
     */
    public void sendBroadcast(final Intent intent) {
        mHandler.post(() -> sendBroadcastSync(intent));
    }

    /**
     * Delivers at once on the calling thread.
     */
    public void sendBroadcastSync(Intent intent) {
        // Matches are copied out under the lock, so a receiver may register or unregister from
        // onReceive without changing the list being walked.
        List<Pair<BroadcastReceiver, IntentFilter>> targets = new ArrayList<>();
        synchronized (mReceivers) {
            for (Pair<BroadcastReceiver, IntentFilter> entry : mReceivers) {
                // IntentFilter.match returns a negative code when the intent fails the filter; the
                // last argument is only a log tag.
                if (entry.second.match(mContext.getContentResolver(), intent, false, "OrderedLocalBroadcast") >= 0) {
                    targets.add(entry);
                }
            }
        }
        // stable sort: equal priorities keep the registration order
        targets.sort((a, b) -> Integer.compare(b.second.getPriority(), a.second.getPriority()));
        for (Pair<BroadcastReceiver, IntentFilter> target : targets) {
            BroadcastReceiver receiver = target.first;
            if (receiver instanceof LocalBroadcastReceiver) {
                LocalBroadcastReceiver localReceiver = (LocalBroadcastReceiver) receiver;
                // Cleared before each call, so a flag left set by an earlier broadcast cannot stop
                // this one.
                localReceiver.mConsumed = false;
                receiver.onReceive(mContext, intent);
                if (localReceiver.mConsumed) {
                    return;
                }
            } else {
                receiver.onReceive(mContext, intent);
            }
        }
    }
}
