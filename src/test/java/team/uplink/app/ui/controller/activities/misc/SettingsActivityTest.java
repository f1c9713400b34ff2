/*
 * Robolectric tests of two settings actions that go through AppHost: reloading the basic data and
 * changing the password. The helper tap signs an account in, builds SettingsActivity, finds the
 * preference by its string key in the PreferenceFragment and calls its click listener. Each test
 * then waits for a toast and checks DbManager or MyUserManager.
 */
package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyUserManager;

/** The settings that go through the stand-in: reloading the basic data and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final AppHost mHost = new AppHost();

    /** Logs the user in, opens the settings and taps the preference. */
    private SettingsActivity tap(String userId, String password, int key) {
        mHost.login(userId, password);
        // The logged-in flag is set by hand next to the host's login.
        MyUserManager.getInstance().setLoggedIn(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference preference = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content))
                .findPreference(activity.getString(key));
        // Calling the listener directly avoids finding and clicking the preference's row view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return activity;
    }

    @Test
    public void basicDataIsLoadedAgain() {
        tap("olga", "olga-pw", R.string.prefs_load_basic_data);
        // The user is deleted only after the load has started, so the later check passes only if
        // the reload writes users after this point.
        DbManager.getInstance().deleteUser("alice");
        mHost.await(() -> "Basic data loaded".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(DbManager.getInstance().getUser("alice"));
        assertNotNull(DbManager.getInstance().getPinboard("b1"));
    }

    @Test
    public void basicDataIsLoadedAgainAfterALoadLeftByAPause() {
        mHost.login("wim", "wim-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        Preference load = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content))
                .findPreference(activity.getString(R.string.prefs_load_basic_data));
        load.getOnPreferenceClickListener().onPreferenceClick(load);
        TextView progress = activity.findViewById(R.id.progress_tv);
        // the tags and the own tags have come (and the disabled applications count)
        mHost.await(() -> progress.getText().toString().matches(".*: ([3-9]|1.) of.*"));
        controller.pause();
        // A second of real time passes between pause and resume, so background work can end while
        // the screen is paused.
        long resumed = System.currentTimeMillis() + 1000;
        mHost.await(() -> System.currentTimeMillis() > resumed);
        controller.resume();
        // The interceptor that blocks the screen during a load must be hidden after resume, so a
        // load interrupted by the pause does not leave the screen locked.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_interceptor).getVisibility());

        DbManager.getInstance().deleteUser("alice");
        // A second tap must start a fresh load that completes, which the restored user shows.
        load.getOnPreferenceClickListener().onPreferenceClick(load);
        mHost.await(() -> "Basic data loaded".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(DbManager.getInstance().getUser("alice"));
    }

    @Test
    public void aChangedPasswordLogsInAgain() {
        tap("lena", "lena-pw", R.string.prefs_change_pw);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText("lena-pw");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("lena-new-pw");
        ((EditText) dialog.findViewById(R.id.validate_password)).setText("lena-new-pw");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        mHost.await(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        // Right after the change, the stored token is the new password itself.
        assertEquals("lena-new-pw", MyUserManager.getInstance().getToken());
        // the new password logs in and is traded for a session token
        mHost.await(() -> !"lena-new-pw".equals(MyUserManager.getInstance().getToken()));
        // Once the password has been exchanged for a different token, the account must be
        // connected.
        assertEquals(true, MyUserManager.getInstance().isConnected());
    }
}
