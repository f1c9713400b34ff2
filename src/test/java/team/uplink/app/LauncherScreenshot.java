/*
 * Runs one test that opens the activity the home screen would start and saves what it draws. The
 * package manager supplies the launch intent, and that activity is built, set up and made visible.
 * If it finishes and starts another activity, that one is built instead, following one hop only.
 * AppHost.await then runs the main looper until a service is bound, after which the decor view is
 * drawn into a bitmap and written as a PNG. The qualifiers fix a 360×640dp screen at xhdpi, and
 * NATIVE graphics mode makes drawing produce real pixels.
 */
package team.uplink.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** "Starts" the app: launches the manifest's launcher activity, follows it to the screen it forwards to, and writes target/screenshots/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherScreenshot {
    /**
     * The rule runs before() ahead of the test and after() once it ends, giving a fresh user state
     * and a service to bind.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void launcherScreenshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the same intent the home screen launcher would use, and its component names the
        // launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, and visible attaches its
        // window so the decor view gets a size.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // a logged-out start goes on to the login screen
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The started activity is followed only when the launcher activity finished itself.
        if (activity.isFinishing() && next != null) {
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().visible().get();
        }
        // the login screen starts and binds MqttService shortly after it resumes
        Activity shown = activity;
        // await runs the main looper, which lets the posted start and bind happen, and fails after
        // about 20 seconds.
        mHost.await(() -> !shadowOf(shown.getApplication()).getBoundServiceConnections().isEmpty());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, in full colour with alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the output folder.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "launcher.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false if the write fails, which fails the test; PNG is lossless, so
            // the quality of 100 has no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out.getAbsolutePath());
    }
}
