package team.uplink.app.ui.controller.activities.misc;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import team.uplink.app.R;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() {
        MainActivityTest.login();
    }

    @Test
    public void loginWithAnEmptyUserIdShowsTheErrorAndSendsNothing() {
        // created only: the timer of onResume starts MqttService by itself
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        EditText userId = activity.findViewById(R.id.input_userid_et);
        assertEquals("me", userId.getText().toString());

        userId.setText("");
        ((EditText) activity.findViewById(R.id.input_company_et)).setText("other");
        ((EditText) activity.findViewById(R.id.input_password_et)).setText("secret1");
        activity.findViewById(R.id.login_ok_btn).performClick();

        assertEquals("CONNECT: INVALID_PARAMS", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress_bar).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("me", MyUserManager.getInstance().getUserId());
        assertNotEquals("other", MyCompanyManager.getInstance().getName());
    }

    @Test
    public void settingsShowTheOfficeTimeUntilItIsSwitchedOff() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
        assertNotNull(fragment.findPreference(activity.getString(R.string.pref_office_time_from)));
        assertNull(fragment.findPreference(activity.getString(R.string.suggestions)));

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_office_time), false).commit();
        ShadowLooper.idleMainLooper();
        assertNull(fragment.findPreference(activity.getString(R.string.pref_office_time_from)));
    }
}
