/*
 * Checks ConnectMutexChecker's expiry rule with Robolectric's controllable clock. With sRunning
 * set and a timestamp taken, a run is not expired after two minutes but is after four, and it
 * never counts as expired once sRunning is false. release clears the static flag after each test
 * so that it does not carry over into other tests.
 */
package team.uplink.app.mqtt.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectMutexCheckerTest {

    @After
    public void release() {
        ConnectMutexChecker.sRunning.set(false);
    }

    @Test
    public void onlyARunningJobExpiresAndOnlyAfterItsMaximumRuntime() {
        ConnectMutexChecker.sRunning.set(true);
        ConnectMutexChecker.setRunTimestamp();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertFalse(ConnectMutexChecker.isRuntimeExpired());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(ConnectMutexChecker.isRuntimeExpired());

        ConnectMutexChecker.sRunning.set(false);
        assertFalse(ConnectMutexChecker.isRuntimeExpired());
    }
}
