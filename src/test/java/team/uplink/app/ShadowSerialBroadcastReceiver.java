package team.uplink.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The host's broadcast receivers (registered for all tests in robolectric.properties): Robolectric
 * hands an ordered broadcast's result to its first receiver when the broadcast is sent, not when it
 * is delivered, so a receiver that is sent two before the main looper runs would finish the second
 * one's result twice. A device delivers them one after the other; here a result already finished
 * is not finished again.
 */
@Implements(BroadcastReceiver.class)
public class ShadowSerialBroadcastReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver mReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        BroadcastReceiver.PendingResult result = mReceiver.getPendingResult();
        if (result != null && ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone()) {
            mReceiver.setPendingResult(null);
        }
        super.onReceive(context, intent, abort);
    }
}
