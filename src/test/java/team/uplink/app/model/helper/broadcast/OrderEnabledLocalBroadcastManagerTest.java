/*
 * Checks priority ordering and consuming in the local broadcast manager. Each test registers
 * receivers on "STATUS" with given priorities, sends one broadcast and runs the main looper. It
 * then compares the names that receivers recorded in mReceived, in the order they were called. The
 * manager is a process-wide singleton, so the @After method unregisters every receiver the test
 * added.
 */
package team.uplink.app.model.helper.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JUnit makes a new instance for each test, so mReceived and mReceivers always start empty.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEnabledLocalBroadcastManagerTest {

    /**
     * The same instance the app uses; receivers registered on it stay until they are unregistered.
     */
    private final OrderEnabledLocalBroadcastManager mManager =
            OrderEnabledLocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    private final List<String> mReceived = new ArrayList<>();
    private final List<LocalBroadcastReceiver> mReceivers = new ArrayList<>();

    /**
     * Higher filter priority means earlier delivery; consume decides whether this receiver stops
     * the broadcast.
     */
    private void register(String name, int priority, boolean consume) {
        LocalBroadcastReceiver receiver = new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceived.add(name);
                if (consume) {
                    // Consuming stops delivery to the receivers of lower priority that have not
                    // yet run.
                    consumeBroadcast();
                }
            }
        };
        IntentFilter filter = new IntentFilter("STATUS");
        filter.setPriority(priority);
        mManager.registerReceiver(receiver, filter);
        mReceivers.add(receiver);
    }

    private void send() {
        mManager.sendBroadcast(new Intent("STATUS"));
        // idle runs whatever delivery was posted to the main looper, so mReceived is complete
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unregister() {
        for (LocalBroadcastReceiver receiver : mReceivers) {
            mManager.unregisterReceiver(receiver);
        }
    }

    @Test
    public void consumingReceiverStopsThoseOfLowerPriority() {
        // The low receiver is registered first, so the order received proves priority decides, not
        // registration order.
        register("low", 0, false);
        register("high", 1000, true);
        send();
        // The high receiver consumed the broadcast, so the low one never ran.
        assertEquals(Arrays.asList("high"), mReceived);
    }

    @Test
    public void withoutConsumingEveryReceiverGetsItByPriority() {
        register("low", 0, false);
        register("high", 1000, false);
        send();
        // Nothing consumed it, so both ran, the higher priority first.
        assertEquals(Arrays.asList("high", "low"), mReceived);
    }
}
