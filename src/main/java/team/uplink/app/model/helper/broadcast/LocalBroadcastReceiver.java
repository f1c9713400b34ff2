package team.uplink.app.model.helper.broadcast;

import android.content.BroadcastReceiver;

/**
 * Receiver for OrderEnabledLocalBroadcastManager. Calling consumeBroadcast() in onReceive keeps the
 * broadcast from the receivers of lower priority, as abortBroadcast() does for ordered system
 * broadcasts.
 */
public abstract class LocalBroadcastReceiver extends BroadcastReceiver {

    boolean mConsumed;

    public void consumeBroadcast() {
        mConsumed = true;
    }
}
