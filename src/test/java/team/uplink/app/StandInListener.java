package team.uplink.app;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;

import standin.StandIn;

/**
 * Starts the stand-in server (stubs/server) once per test JVM, outside Robolectric's sandbox, from
 * src/test/resources/standin-seed.json into target/standin, whose hosts file and trust store the
 * surefire argLine names.
 */
public class StandInListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StandIn.start(new File("src/test/resources/standin-seed.json"), new File("target/standin"));
    }

    @Override
    public void testRunFinished(Result result) {
        StandIn.stop();
    }
}
