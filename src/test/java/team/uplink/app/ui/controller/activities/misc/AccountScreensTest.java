/*
 * Robolectric tests for the login screen and the settings screen, each run after
 * MainActivityTest.login has set up a logged-in user. The login test checks that an empty user id
 * is refused on the device: a toast appears, the progress bar stays hidden, no service is started
 * and the user and company managers keep their values. The settings tests reach the
 * PreferenceFragment in settings_content. They drive its preferences either by calling the
 * preference listeners directly or by writing the default SharedPreferences. They then check the
 * alarm, summaries, dialog, intent and suggestions token that react to those changes.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import team.uplink.app.R;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.objects.views.MultiSelectPreference;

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

    /**
     * Runs before every test, so each screen starts with a logged-in user; the checks on "me"
     * below depend on the user id this stores.
     */
    @Before
    public void setUp() {
        MainActivityTest.login();
    }

    @Test
    public void loginWithAnEmptyUserIdShowsTheErrorAndSendsNothing() {
        // created only: the timer of onResume starts MqttService by itself
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        // The field starts out filled with the stored user id, which is checked before it is
        // cleared.
        EditText userId = activity.findViewById(R.id.input_userid_et);
        assertEquals("me", userId.getText().toString());

        // Only the user id is empty while company and password are filled, so any refusal can come
        // only from the empty id.
        userId.setText("");
        ((EditText) activity.findViewById(R.id.input_company_et)).setText("other");
        ((EditText) activity.findViewById(R.id.input_password_et)).setText("secret1");
        activity.findViewById(R.id.login_ok_btn).performClick();

        // The refusal is a toast with exactly this text, the same text a password refused by the
        // server produces in LoginActivityTest.
        assertEquals("CONNECT: INVALID_PARAMS", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress_bar).getVisibility());
        // The activity was created but never resumed, so a queued service start here could only
        // come from the click; none must exist.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The managers keep the logged-in values: the id stays "me" and the typed company "other"
        // was not taken over.
        assertEquals("me", MyUserManager.getInstance().getUserId());
        assertNotEquals("other", MyCompanyManager.getInstance().getName());
    }

    /**
     * Uses the framework FragmentManager, so the fragment in settings_content must be an
     * android.app.PreferenceFragment for the cast to hold.
     */
    private static PreferenceFragment settings(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    @Test
    public void settingsShowTheOfficeTimeAndWakeAtItsStartUntilItIsSwitchedOff() {
        // setup() runs the activity through create, start, resume and visible, so the fragment is
        // attached and its preferences exist before findPreference is called.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = settings(activity);
        assertNotNull(fragment.findPreference(activity.getString(R.string.pref_office_time_from)));
        assertNull(fragment.findPreference(activity.getString(R.string.suggestions)));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the stored value is written; a listener on the default preferences must reschedule
        // the alarm, which the shadow alarm manager then records.
        prefs.edit().putString(activity.getString(R.string.pref_office_time_from), "07:30").commit();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Hour and minute are joined without padding, so a 07:30 start reads "7:30"; a 07:05 start
        // would read "7:5".
        assertEquals("7:30", start.get(Calendar.HOUR_OF_DAY) + ":" + start.get(Calendar.MINUTE));
        // 24 × 60 × 60 × 1000 = 86400000 ms, so the alarm repeats once a day.
        assertEquals(86400000L, alarms.peekNextScheduledAlarm().getIntervalMs());

        prefs.edit().putBoolean(activity.getString(R.string.pref_office_time), false).commit();
        // Idling the main looper runs work posted by the change, so the office-time preference is
        // gone and the alarm is cancelled by the time of the checks.
        ShadowLooper.idleMainLooper();
        assertNull(fragment.findPreference(activity.getString(R.string.pref_office_time_from)));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aPasswordChangeCancelledAfterValidInputLeavesTheSettingsFree() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference change = settings(activity).findPreference(activity.getString(R.string.prefs_change_pw));
        // The click listener is called directly instead of a view click; it opens the password
        // dialog.
        change.getOnPreferenceClickListener().onPreferenceClick(change);
        // The cast holds because the latest dialog shown is a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText("old-pw1");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("new-pw1");
        ((EditText) dialog.findViewById(R.id.validate_password)).setText("new-pw1");
        // All three fields hold valid input with matching new passwords, so only the cancel button
        // stops the change; the progress overlay must not be left visible over the settings.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_interceptor).getVisibility());
    }

    @Test
    public void settingsSummarizeTheOfficeDaysAndShowTheVersion() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MultiSelectPreference days = (MultiSelectPreference) settings(activity).findPreference(activity.getString(R.string.pref_office_time_weekdays));
        // The set is unordered and names Friday first, yet the summary must list the days in
        // weekday order, Monday before Friday, joined by ", ".
        days.getOnPreferenceChangeListener().onPreferenceChange(days, new HashSet<>(Arrays.asList("Friday", "Monday")));
        assertEquals("Monday, Friday", days.getSummary());
        // The version preference carries the app's version name as its title.
        assertEquals("1.3.9-test", settings(activity).findPreference(activity.getString(R.string.prefs_version)).getTitle());
    }

    @Test
    public void settingsOpenTheChannelSettingsAndAChangedPinChoiceDropsTheSuggestionsToken() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference chats = settings(activity).findPreference(activity.getString(R.string.prefs_go_to_chat_settings));
        chats.getOnPreferenceClickListener().onPreferenceClick(chats);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Action, package extra and channel id extra are joined with spaces so one assertion
        // checks all three.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS + " " + activity.getPackageName() + " uplink_chat_messages_id",
                intent.getAction() + " " + intent.getStringExtra(Settings.EXTRA_APP_PACKAGE) + " " + intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // A token is set first so the check below can see it removed.
        MyUserManager.getInstance().setSuggestionsToken("token-1");
        // Only the committed remember-pin value changes; a preference listener must then clear the
        // suggestions token.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_remember_pin), true).commit();
        assertNull(MyUserManager.getInstance().getSuggestionsToken());
    }
}
