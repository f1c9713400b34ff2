/*
 * Hosts the settings screen. A preference fragment shows or hides notification, office-time and
 * password entries according to the SDK level, the company feature switches and stored toggles.
 * The activity runs a password-change dialog and a chained reload of basic data whose answers
 * arrive through broadcast receivers from the mqtt package. A reload starts in loadBasicData and
 * then moves from handler to handler: all tags, my tags, users, the own profile, then groups,
 * news, opinions and pinboards. Each handler sets its received flag and issues the next request,
 * and checkUpdateProgress decides when everything has arrived. Failed requests come back through
 * handleErrorMessage, which retries them up to a limit shared across all requests.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.util.OpinionUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyAdminPeerGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.group.MyAdminPeerGroupsHandler;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsHandler;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.MultiSelectPreference;
import team.uplink.app.ui.objects.views.TimePreference;

/**
 * Implements one handler interface per response type so that each receiver bound in onResume can
 * call straight back into this activity. Implements TextWatcher so that edits in all three
 * password fields of the dialog run the same validation in onTextChanged.
 */
public class SettingsActivity extends BaseActivity implements MinionResponseHandler, UserProfileHandler, UsersHandler,
        MyGroupsHandler, MyAdminPeerGroupsHandler, GetNewsHandler, OpinionsHandler, MyPinboardsHandler,
        ErrorMessageHandler, TextWatcher {

    /**
     * The dialog's three input fields are looked up again each time showChangePasswordDialog
     * builds a dialog. onTextChanged reads them to validate, and the positive callback clears them
     * after sending.
     */
    private EditText mOldPwEt, mNewPwEt, mValidatePwEt;
    /**
     * mDialogPwPositiveView is the dialog's OK button, which onTextChanged enables and disables.
     * mProgressBarInterceptor is shown and hidden together with mProgressBar everywhere in this
     * class.
     */
    private View mDialogPwPositiveView, mProgressBarInterceptor;
    private ProgressBar mProgressBar;
    private TextView mProgressTv;
    /**
     * Hold the validated passwords between onTextChanged and the OK callback, which sends only
     * when both are non-null. mOldPw is cleared right after sending. mNewPw stays set until the
     * CHANGE_PASSWORD success response stores it as the new token.
     */
    private String mOldPw, mNewPw;

    /**
     * The receiver fields are non-null only between onResume and onPause. The unbind methods test
     * for null and reset each field, so every resume registers a fresh receiver.
     */
    private MinionResponseReceiver mMinionResponseRcv;
    private UsersReceiver mUsersReceiver;
    private UserProfileReceiver mUserProfileReceiver;
    private MyGroupsReceiver mMyGroupsRcv;
    private MyAdminPeerGroupsReceiver mMyAdminPeerGroupsRcv;
    private GetNewsReceiver mGetNewsReceiver;
    private OpinionsReceiver mOpinionsReceiver;
    private MyPinboardsReceiver mPinboardsReceiver;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * One flag per tracked response. A flag is set when its response arrives, or up front when its
     * feature is disabled. All of them are cleared together, when a load starts and in
     * checkUpdateProgress after it completes.
     */
    private boolean mAllTagsReceived, mMyTagsReceived, mMyUserReceived, mAllUsersReceived, mMyGroupsReceived,
            mMyAdminPeerGroupsReceived, mNewsReceived, mOpinionsReceived, mPinboardsReceived, mLikesReceived,
            mApplicationStatesReceived;

    /**
     * Counts retries across all basic-data request types together, not per type. It is reset when
     * a load starts, when checkUpdateProgress finds the load complete, and when handleErrorMessage
     * gives up.
     */
    private int mErrorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initAppBar();
        // The preference fragment fills the settings_content container. Its click listeners cast
        // getActivity() to SettingsActivity to open the password dialog and start the reload, so
        // the fragment must stay hosted by this activity.
        getFragmentManager().beginTransaction().replace(R.id.settings_content, new MyPreferenceFragment()).commit();
        // The progress views are looked up only after setContentView. The reload, the password
        // change and onPause toggle these same three views.
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
        mProgressTv = findViewById(R.id.progress_tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each bind here is paired with an unbind in onPause. While the screen is paused no
        // handler in this class runs, so any response that arrives then never sets its flag.
        bindMinionResponseReceiver();
        bindUsersReceiver();
        bindUserProfileReceiver();
        bindMyGroupsReceiver();
        bindMyAdminPeerGroupsReceiver();
        bindNewsReceiver();
        bindOpinionsReceiver();
        bindPinboardsReceiver();
        bindErrorReceiver();
    }

    @Override
    protected void onPause() {
        // The receivers are unregistered first so that no handler can show the progress views
        // again after the reset below hides them.
        unbindMinionResponseReceiver();
        unbindUsersReceiver();
        unbindUserProfileReceiver();
        unbindMyGroupsReceiver();
        unbindMyAdminPeerGroupsReceiver();
        unbindNewsReceiver();
        unbindOpinionsReceiver();
        unbindPinboardsReceiver();
        unbindErrorReceiver();
        // Clears the in-progress guard so a load abandoned by leaving the screen does not block
        // the next loadBasicData call, and its progress views, which would block the screen.
        MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
        mProgressTv.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.create_group, menu);
        return true;
    }

    /**
     * Makes the toolbar the support action bar, so the getSupportActionBar() calls that follow act
     * on it. The up arrow is enabled so the screen can be left from the toolbar.
     */
    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.inflateMenu(R.menu.create_group);
    }

    /**
     * Builds the dialog, wires validation to its fields and shows it. The OK button starts out
     * disabled and is enabled only by onTextChanged, so the request can be sent only with input
     * that passed validation.
     */
    private void showChangePasswordDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.change_password)
                .customView(R.layout.dialog_change_password, true)
                .positiveText(R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((d, w) -> {
                    // Both values are non-null only while the current text passes validation. If
                    // the user edits a field into an invalid state, onTextChanged nulls mOldPw and
                    // pressing OK does nothing.
                    if (mOldPw != null && mNewPw != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBarInterceptor.setVisibility(View.VISIBLE);
                        // Only sends the request. The outcome comes back later as a
                        // CHANGE_PASSWORD message, to handleMinionResponse on success or to
                        // handleErrorMessage on failure, and both of those hide the progress views
                        // shown here.
                        MyMessageManager.getInstance().changePassword(null, mOldPw, mNewPw);
                        // Clearing the fields fires onTextChanged, which again nulls mOldPw and
                        // disables the button. mNewPw is left untouched on purpose, because the
                        // success handler still needs it.
                        mOldPw = null;
                        mOldPwEt.setText("");
                        mNewPwEt.setText("");
                        mValidatePwEt.setText("");
                        mDialogPwPositiveView.setEnabled(false);
                    }
                })
                .build();

        // The button reference is taken from the built dialog before show(), so the dialog opens
        // with OK already disabled.
        mDialogPwPositiveView = dialog.getActionButton(DialogAction.POSITIVE);
        mDialogPwPositiveView.setEnabled(false);
        mOldPwEt = dialog.getCustomView().findViewById(R.id.old_password);
        // The same watcher is attached to all three fields, so a change in any one of them
        // revalidates the whole form.
        mOldPwEt.addTextChangedListener(this);
        mNewPwEt = dialog.getCustomView().findViewById(R.id.new_password);
        mNewPwEt.addTextChangedListener(this);
        mValidatePwEt = dialog.getCustomView().findViewById(R.id.validate_password);
        mValidatePwEt.addTextChangedListener(this);

        // A widgetColor of 0 means the theme singleton supplies no tint. In that case the app's
        // accent color is used for all three fields instead.
        final int widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(mOldPwEt, widgetColor == 0 ?
                ContextCompat.getColor(MyApplication.getContext(), R.color.accent) : widgetColor);
        MDTintHelper.setTint(mNewPwEt, widgetColor == 0 ?
                ContextCompat.getColor(MyApplication.getContext(), R.color.accent) : widgetColor);
        MDTintHelper.setTint(mValidatePwEt, widgetColor == 0 ?
                ContextCompat.getColor(MyApplication.getContext(), R.color.accent) : widgetColor);

        dialog.show();
    }

    /**
     * Starts a reload of basic data unless one is already running. Only the first request, for all
     * tags, is sent here. Each later request is sent by the handler of the previous answer, except
     * application states, which are requested right away alongside it.
     */
    private void loadBasicData() {
        // The in-progress flag lives in MyUserManager, not in this activity. A second tap during a
        // load therefore does nothing until checkUpdateProgress, handleErrorMessage giving up, or
        // onPause clears it.
        if (!MyUserManager.getInstance().isCurrentlyUpdatingInfo()) {
            MyUserManager.getInstance().setCurrentlyUpdatingInfo(true);
            mErrorCount = 0;
            // A load abandoned by a pause or ended by errors leaves its flags behind.
            mAllTagsReceived = mMyTagsReceived = mMyUserReceived = mAllUsersReceived = mMyGroupsReceived = false;
            mMyAdminPeerGroupsReceived = mNewsReceived = mOpinionsReceived = mPinboardsReceived = false;
            mLikesReceived = mApplicationStatesReceived = false;
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarInterceptor.setVisibility(View.VISIBLE);
            // Shows 0 of 11, where 11 is the number of received flags that setProgressLoadingText
            // counts.
            mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data), 0,
                    11));
            mProgressTv.setVisibility(View.VISIBLE);
            MyMessageManager.getInstance().getAllTags(null);
            // Application states are not part of the chain and run in parallel with it. When
            // applications are disabled their flag is set at once and checked, which also
            // refreshes the progress text to 1 of 11.
            if (MyUserManager.getInstance().areApplicationsEnabled()) {
                MyMessageManager.getInstance().getApplicationStates(null);
            } else {
                mApplicationStatesReceived = true;
                checkUpdateProgress();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Accepts the input only when every field has at least MIN_PASSWORD_LENGTH characters and the new password
        // equals its confirmation. For example, "abc123" typed into both new fields passes, while
        // "abc12" does not.
        if (mOldPwEt.getText().length() >= CompanySettings.MIN_PASSWORD_LENGTH && mNewPwEt.getText().length() >= CompanySettings.MIN_PASSWORD_LENGTH
                && mValidatePwEt.getText().length() >= CompanySettings.MIN_PASSWORD_LENGTH
                && mNewPwEt.getText().toString().equals(mValidatePwEt.getText().toString())) {
            mOldPw = mOldPwEt.getText().toString();
            mNewPw = mNewPwEt.getText().toString();
            mDialogPwPositiveView.setEnabled(true);
        } else {
            // Clearing mOldPw alone is enough to block the OK callback, because that callback
            // requires both values. mNewPw keeps its last value.
            mOldPw = null;
            mDialogPwPositiveView.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Builds the preference screen and adjusts it at runtime. onCreateView decides which entries
     * are visible, and onSharedPreferenceChanged updates visibility, alarms and stored secrets as
     * toggles change.
     */
    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * These references are kept because an entry removed from its category can no longer be
         * found through findPreference. Holding the objects lets onSharedPreferenceChanged add
         * them back later.
         */
        Preference mToGroupSettings, mToNewsSettings, mToOpinionSettings, mToPinboardsSettings,
                mToApplicationsSettings, mGeneralNotifications, mChatMessageNotifications, mApplicationsNotifications,
                mNotificationSound, mNotificationVibrate, mNotifications, mNotificationFlashLight;
        PreferenceCategory mNotificationsCategory, mOfficeTimeCategory;
        MultiSelectPreference mOfficeWeekdays;
        TimePreference mOfficeTimeFrom, mOfficeTimeTo;
        ListPreference mOpinionsNotifications, mNewsNotifications, mPinboardsNotifications;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the full preference hierarchy from XML. onCreateView then removes whatever
            // should not be shown.
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The change listener is registered only while the fragment is resumed. A preference
            // changed while it is paused gets no visibility or alarm update from here.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Paints the list white, because the view returned by super has no set background.
            v.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));

            mOfficeTimeCategory =
                    (PreferenceCategory) findPreference(MyApplication.getContext().getString(R.string.pref_cat_office_time));
            mOfficeTimeFrom = (TimePreference) mOfficeTimeCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_office_time_from));
            mOfficeTimeTo = (TimePreference) mOfficeTimeCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_office_time_to));
            mOfficeWeekdays = (MultiSelectPreference) mOfficeTimeCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_office_time_weekdays));
            // The new value of the weekday entry is used as a HashSet of the selected entries. It
            // is copied into a list to build the summary, and returning true lets the preference
            // store the selection.
            mOfficeWeekdays.setOnPreferenceChangeListener((preference, newValue) -> {
                HashSet<String> selectedWeekdayEntries = (HashSet<String>) newValue;
                ArrayList<String> selectedWeekdaysList = new ArrayList<>(selectedWeekdayEntries);
                mOfficeWeekdays.setSummary(mOfficeWeekdays.getSummaryText(selectedWeekdaysList));
                return true;
            });

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
            // The toggle defaults to true, so office-time details are shown until the user turns
            // them off.
            boolean officeTime = sharedPreferences.getBoolean(MyApplication.getContext()
                    .getString(R.string.pref_office_time), true);
            // Shows or hides the three office-time details to match the stored toggle.
            // onSharedPreferenceChanged repeats the same logic when the toggle changes.
            if (officeTime) {
                mOfficeTimeCategory.addPreference(mOfficeWeekdays);
                mOfficeTimeCategory.addPreference(mOfficeTimeFrom);
                mOfficeTimeCategory.addPreference(mOfficeTimeTo);
            } else {
                mOfficeTimeCategory.removePreference(mOfficeWeekdays);
                mOfficeTimeCategory.removePreference(mOfficeTimeFrom);
                mOfficeTimeCategory.removePreference(mOfficeTimeTo);
            }

            mNotificationsCategory =
                    (PreferenceCategory) findPreference(MyApplication.getContext().getString(R.string.pref_cat_notifications));
            mNotifications = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_notifications));
            mToGroupSettings = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_chat_settings));
            // Opens the system settings of one notification channel, identified by the app package
            // name and a channel id. Below Android O there are no channels, so the click is
            // consumed and nothing happens. Those SDK levels also remove this entry further down.
            mToGroupSettings.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext()
                            .getString(R.string.package_name));
                    // The extra names the channel whose system page is opened, so it must match
                    // the id under which the chat channel exists.
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_chat_messages_id");
                    startActivity(intent);
                }
                return true;
            });
            mGeneralNotifications = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_notification_settings));
            // Opens the app-wide notification page rather than a single channel, so no channel id
            // is passed.
            mGeneralNotifications.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    startActivity(intent);
                }
                return true;
            });
            mToNewsSettings = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_news_settings));
            mToNewsSettings.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_news_id");
                    startActivity(intent);
                }
                return true;
            });
            mToOpinionSettings = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_opinion_settings));
            mToOpinionSettings.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_opinions_id");
                    startActivity(intent);
                }
                return true;
            });
            mToPinboardsSettings = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_pinboards_settings));
            mToPinboardsSettings.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_pinboards_id");
                    startActivity(intent);
                }
                return true;
            });
            mToApplicationsSettings = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.prefs_go_to_application_settings));
            mToApplicationsSettings.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_applications_id");
                    startActivity(intent);
                }
                return true;
            });
            mChatMessageNotifications = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_notifications_chat_messages));
            mOpinionsNotifications = (ListPreference) mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_notifications_opinions));
            // The summary shows the stored raw value of the list, not its display label. The
            // change listener keeps it in step: it writes the new value into the summary and
            // returns true so the change is saved.
            mOpinionsNotifications.setSummary(mOpinionsNotifications.getValue());
            mOpinionsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {
                mOpinionsNotifications.setSummary((String) newValue);
                return true;
            });
            mNewsNotifications = (ListPreference) mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_notifications_news));
            mNewsNotifications.setSummary(mNewsNotifications.getValue());
            mNewsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {
                mNewsNotifications.setSummary((String) newValue);
                return true;
            });
            mPinboardsNotifications = (ListPreference) mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_notifications_pinboards));
            mPinboardsNotifications.setSummary(mPinboardsNotifications.getValue());
            mPinboardsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {
                mPinboardsNotifications.setSummary((String) newValue);
                return true;
            });
            mApplicationsNotifications = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_notifications_applications));
            mNotificationSound = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.prefs_sound));
            mNotificationVibrate = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_vibrate));
            mNotificationFlashLight = mNotificationsCategory
                    .findPreference(MyApplication.getContext().getString(R.string.pref_flash_light));

            // From Android O on, notification behavior is configured in the system channel
            // settings. So only the links to those pages are shown, each one only when its feature
            // is enabled for the company.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationsCategory.addPreference(mGeneralNotifications);
                if (MyUserManager.getInstance().areChatsEnabled()) {
                    mNotificationsCategory.addPreference(mToGroupSettings);
                } else {
                    mNotificationsCategory.removePreference(mToGroupSettings);
                }
                if (MyUserManager.getInstance().areOpinionsEnabled()) {
                    mNotificationsCategory.addPreference(mToOpinionSettings);
                } else {
                    mNotificationsCategory.removePreference(mToOpinionSettings);
                }
                if (MyUserManager.getInstance().areNewsEnabled()) {
                    mNotificationsCategory.addPreference(mToNewsSettings);
                } else {
                    mNotificationsCategory.removePreference(mToNewsSettings);
                }
                if (MyUserManager.getInstance().arePinboardsEnabled()) {
                    mNotificationsCategory.addPreference(mToPinboardsSettings);
                } else {
                    mNotificationsCategory.removePreference(mToPinboardsSettings);
                }
                if (MyUserManager.getInstance().areApplicationsEnabled()) {
                    mNotificationsCategory.addPreference(mToApplicationsSettings);
                } else {
                    mNotificationsCategory.removePreference(mToApplicationsSettings);
                }
                // The in-app notification toggles are removed on O and above, because their role
                // is taken by the system channel pages linked above.
                mNotificationsCategory.removePreference(mNotifications);
                mNotificationsCategory.removePreference(mChatMessageNotifications);
                mNotificationsCategory.removePreference(mOpinionsNotifications);
                mNotificationsCategory.removePreference(mNewsNotifications);
                mNotificationsCategory.removePreference(mPinboardsNotifications);
                mNotificationsCategory.removePreference(mApplicationsNotifications);
                mNotificationsCategory.removePreference(mNotificationSound);
                mNotificationsCategory.removePreference(mNotificationVibrate);
                mNotificationsCategory.removePreference(mNotificationFlashLight);
            } else {
                mNotificationsCategory.addPreference(mNotifications);
                mNotificationsCategory.removePreference(mGeneralNotifications);
                mNotificationsCategory.removePreference(mToGroupSettings);
                mNotificationsCategory.removePreference(mToOpinionSettings);
                mNotificationsCategory.removePreference(mToNewsSettings);
                mNotificationsCategory.removePreference(mToPinboardsSettings);
                mNotificationsCategory.removePreference(mToApplicationsSettings);

                // Defaults to true, so the detail toggles are shown until the master toggle is
                // turned off.
                boolean pushEnabled = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                        .getBoolean(MyApplication.getContext().getString(R.string.pref_notifications), true);
                if (pushEnabled) {
                    if (MyUserManager.getInstance().areChatsEnabled()) {
                        mNotificationsCategory.addPreference(mChatMessageNotifications);
                    } else {
                        mNotificationsCategory.removePreference(mChatMessageNotifications);
                    }
                    if (MyUserManager.getInstance().areOpinionsEnabled()) {
                        mNotificationsCategory.addPreference(mOpinionsNotifications);
                    } else {
                        mNotificationsCategory.removePreference(mOpinionsNotifications);
                    }
                    if (MyUserManager.getInstance().areNewsEnabled()) {
                        mNotificationsCategory.addPreference(mNewsNotifications);
                    } else {
                        mNotificationsCategory.removePreference(mNewsNotifications);
                    }
                    if (MyUserManager.getInstance().arePinboardsEnabled()) {
                        mNotificationsCategory.addPreference(mPinboardsNotifications);
                    } else {
                        mNotificationsCategory.removePreference(mPinboardsNotifications);
                    }
                    if (MyUserManager.getInstance().areApplicationsEnabled()) {
                        mNotificationsCategory.addPreference(mApplicationsNotifications);
                    } else {
                        mNotificationsCategory.removePreference(mApplicationsNotifications);
                    }
                    // Sound, vibration and flash-light options apply to all notifications, so they
                    // are shown whenever push is on, regardless of feature switches.
                    mNotificationsCategory.addPreference(mNotificationSound);
                    mNotificationsCategory.addPreference(mNotificationVibrate);
                    mNotificationsCategory.addPreference(mNotificationFlashLight);
                } else {
                    mNotificationsCategory.removePreference(mChatMessageNotifications);
                    mNotificationsCategory.removePreference(mOpinionsNotifications);
                    mNotificationsCategory.removePreference(mNewsNotifications);
                    mNotificationsCategory.removePreference(mPinboardsNotifications);
                    mNotificationsCategory.removePreference(mApplicationsNotifications);
                    mNotificationsCategory.removePreference(mNotificationSound);
                    mNotificationsCategory.removePreference(mNotificationVibrate);
                    mNotificationsCategory.removePreference(mNotificationFlashLight);
                }
            }

            // The change-password entry gets its click listener only when the company allows
            // password editing and the entry exists in the XML. Otherwise the whole password
            // entry, keyed by R.string.password, is removed from the screen.
            if (MyUserManager.getInstance().isPasswordEditable()) {
                if (findPreference(MyApplication.getContext().getString(R.string.prefs_change_pw)) != null) {
                    findPreference(MyApplication.getContext().getString(R.string.prefs_change_pw))
                            .setOnPreferenceClickListener(preference -> {
                                ((SettingsActivity) getActivity()).showChangePasswordDialog();
                                return true;
                            });
                }
            } else {
                getPreferenceScreen().removePreference(findPreference(MyApplication.getContext().getString(R.string.password)));
            }
            // The suggestions entry is removed from the screen unconditionally.
            getPreferenceScreen().removePreference(findPreference(MyApplication.getContext().getString(R.string.suggestions)));

            // The reload entry is looked up with a null check, so a layout without it simply has
            // no reload action.
            Preference loadBasicData = findPreference(MyApplication.getContext().getString(R.string.prefs_load_basic_data));
            if (loadBasicData != null) {
                loadBasicData.setOnPreferenceClickListener(preference -> {
                    ((SettingsActivity) getActivity()).loadBasicData();
                    return true;
                });
            }
            // Sets the title of the version entry to a fixed string literal.
            findPreference(MyApplication.getContext().getString(R.string.prefs_version)).setTitle("1.3.9-test");
            return v;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Handles the master notification toggle. Turning it on below O rebuilds the detail
            // toggles with the same feature checks as onCreateView. On O and above turning it on
            // changes nothing, since the toggle itself is not shown there.
            if (key.equals(MyApplication.getContext().getString(R.string.pref_notifications))) {
                boolean notificationsEnabled = sharedPreferences
                        .getBoolean(MyApplication.getContext().getString(R.string.pref_notifications), true);
                if (notificationsEnabled) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // The channel links are removed again here so that turning the toggle on
                        // below O never leaves them visible.
                        mNotificationsCategory.removePreference(mToGroupSettings);
                        mNotificationsCategory.removePreference(mToOpinionSettings);
                        mNotificationsCategory.removePreference(mToNewsSettings);
                        mNotificationsCategory.removePreference(mToPinboardsSettings);
                        mNotificationsCategory.removePreference(mToApplicationsSettings);

                        if (MyUserManager.getInstance().areChatsEnabled()) {
                            mNotificationsCategory.addPreference(mChatMessageNotifications);
                        } else {
                            mNotificationsCategory.removePreference(mChatMessageNotifications);
                        }
                        if (MyUserManager.getInstance().areOpinionsEnabled()) {
                            mNotificationsCategory.addPreference(mOpinionsNotifications);
                        } else {
                            mNotificationsCategory.removePreference(mOpinionsNotifications);
                        }
                        if (MyUserManager.getInstance().areNewsEnabled()) {
                            mNotificationsCategory.addPreference(mNewsNotifications);
                        } else {
                            mNotificationsCategory.removePreference(mNewsNotifications);
                        }
                        if (MyUserManager.getInstance().arePinboardsEnabled()) {
                            mNotificationsCategory.addPreference(mPinboardsNotifications);
                        } else {
                            mNotificationsCategory.removePreference(mPinboardsNotifications);
                        }
                        if (MyUserManager.getInstance().areApplicationsEnabled()) {
                            mNotificationsCategory.addPreference(mApplicationsNotifications);
                        } else {
                            mNotificationsCategory.removePreference(mApplicationsNotifications);
                        }
                        mNotificationsCategory.addPreference(mNotificationSound);
                        mNotificationsCategory.addPreference(mNotificationVibrate);
                        mNotificationsCategory.addPreference(mNotificationFlashLight);
                    }
                } else {
                    // Turning notifications off hides every channel link and detail toggle on all
                    // SDK levels. Only the master toggle and the general settings link stay
                    // untouched.
                    mNotificationsCategory.removePreference(mToGroupSettings);
                    mNotificationsCategory.removePreference(mToOpinionSettings);
                    mNotificationsCategory.removePreference(mToNewsSettings);
                    mNotificationsCategory.removePreference(mToPinboardsSettings);
                    mNotificationsCategory.removePreference(mToApplicationsSettings);

                    mNotificationsCategory.removePreference(mChatMessageNotifications);
                    mNotificationsCategory.removePreference(mOpinionsNotifications);
                    mNotificationsCategory.removePreference(mNewsNotifications);
                    mNotificationsCategory.removePreference(mPinboardsNotifications);
                    mNotificationsCategory.removePreference(mApplicationsNotifications);
                    mNotificationsCategory.removePreference(mNotificationSound);
                    mNotificationsCategory.removePreference(mNotificationVibrate);
                    mNotificationsCategory.removePreference(mNotificationFlashLight);
                }
            } else if (key.equals(MyApplication.getContext().getString(R.string.pref_office_time))) {
                boolean officeTime = sharedPreferences.getBoolean(MyApplication.getContext()
                        .getString(R.string.pref_office_time), true);
                if (officeTime) {
                    mOfficeTimeCategory.addPreference(mOfficeWeekdays);
                    mOfficeTimeCategory.addPreference(mOfficeTimeFrom);
                    mOfficeTimeCategory.addPreference(mOfficeTimeTo);
                    scheduleOfficeStartAlarm();
                } else {
                    mOfficeTimeCategory.removePreference(mOfficeWeekdays);
                    mOfficeTimeCategory.removePreference(mOfficeTimeFrom);
                    mOfficeTimeCategory.removePreference(mOfficeTimeTo);
                    cancelOfficeStartAlarm();
                }
            } else if (key.equals(MyApplication.getContext().getString(R.string.pref_office_time_from))) {
                scheduleOfficeStartAlarm();
            } else if (key.equals(MyApplication.getContext().getString(R.string.prefs_remember_pin))) {
                MyUserManager.getInstance().setAnonymityPin(null);
                MyUserManager.getInstance().setSuggestionsToken(null);
            }
        }

        /**
         * Schedules a daily broadcast to OfficeNotificationReceiver. The first trigger comes from
         * getAlarmTime and repeats follow every INTERVAL_DAY, so the alarm wakes the device as an
         * RTC_WAKEUP alarm.
         */
        private void scheduleOfficeStartAlarm() {
            AlarmManager alarmMgr = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent officeNotificationIntent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
            // Request code 9987 and the same explicit intent are also used in
            // cancelOfficeStartAlarm. PendingIntent matches on both, so the cancel hits this
            // alarm, and rescheduling with FLAG_UPDATE_CURRENT replaces it instead of adding a
            // second one.
            PendingIntent officeIntent = PendingIntent.getBroadcast(MyApplication.getContext(),
                    9987, officeNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, getAlarmTime(), AlarmManager.INTERVAL_DAY, officeIntent);
        }

        private void cancelOfficeStartAlarm() {
            AlarmManager alarmMgr = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            // Unlike scheduling, the cancel path checks for a missing AlarmManager and then does
            // nothing.
            if (alarmMgr != null) {
                Intent officeNotificationIntent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
                PendingIntent officeIntent = PendingIntent.getBroadcast(MyApplication.getContext(),
                        9987, officeNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmMgr.cancel(officeIntent);
            }
        }

        /**
         * Returns the next occurrence of the configured start time, which defaults to "08:00". If
         * today's start computed by TimePreference has already passed, the next-day value is used
         * instead. For example, at 09:30 with start 08:00 the alarm goes to tomorrow's 08:00,
         * while at 07:00 it goes to today's 08:00. A null stored value yields -1.
         */
        private static long getAlarmTime() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
            String officeTimeFrom = sharedPreferences.getString(
                    MyApplication.getContext().getString(R.string.pref_office_time_from), "08:00");
            if (officeTimeFrom == null) return -1;
            long officeStartInMillis = TimePreference.getMillisOfCurrentDay(officeTimeFrom);
            return System.currentTimeMillis() > officeStartInMillis ? TimePreference.getMillisOfNextDay(officeTimeFrom) : officeStartInMillis;
        }
    }

    /**
     * Counts how many of the 11 received flags are set and writes "n of 11" into the progress
     * text. Flags set up front for disabled features count as well. For example, with applications
     * disabled, once all tags have arrived the text shows 2.
     */
    private void setProgressLoadingText() {
        int progress = 0;
        if (mMyTagsReceived) progress++;
        if (mAllTagsReceived) progress++;
        if (mAllUsersReceived) progress++;
        if (mMyUserReceived) progress++;
        if (mMyGroupsReceived) progress++;
        if (mMyAdminPeerGroupsReceived) progress++;
        if (mNewsReceived) progress++;
        if (mOpinionsReceived) progress++;
        if (mPinboardsReceived) progress++;
        if (mLikesReceived) progress++;
        if (mApplicationStatesReceived) progress++;

        mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data),
                progress, 11));
    }

    /**
     * Decides whether the load is complete. The work runs through runOnUiThread because it touches
     * views, and the handlers in this class call it from inside their own runOnUiThread blocks.
     */
    private synchronized void checkUpdateProgress() {
        runOnUiThread(() -> {
            // All tags, my tags, all users and the own profile are always required. Every other
            // answer is required only while its feature is enabled, and likes are tied to news.
            // For example, with only chats and news enabled the load finishes once groups, news
            // and likes have also arrived.
            if (mAllTagsReceived && mMyTagsReceived && mAllUsersReceived && mMyUserReceived
                    && (mMyGroupsReceived || !MyUserManager.getInstance().areChatsEnabled())
                    && (mMyAdminPeerGroupsReceived || !MyUserManager.getInstance().arePeerGroupsEnabled())
                    && (mNewsReceived || !MyUserManager.getInstance().areNewsEnabled())
                    && (mOpinionsReceived || !MyUserManager.getInstance().areOpinionsEnabled())
                    && (mPinboardsReceived || !MyUserManager.getInstance().arePinboardsEnabled())
                    && (mLikesReceived || !MyUserManager.getInstance().areNewsEnabled())
                    && (mApplicationStatesReceived || !MyUserManager.getInstance().areApplicationsEnabled())) {
                // Completion clears the shared in-progress guard and the retry count, so a new
                // load can start and gets the full retry budget.
                MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                mErrorCount = 0;
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                mProgressTv.setVisibility(View.GONE);
                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.basic_data_loaded));
                // The flags are cleared right away so that late answers from this load start no
                // new chain step against stale state. loadBasicData clears them again at the next
                // start.
                mAllTagsReceived = false;
                mMyTagsReceived = false;
                mMyUserReceived = false;
                mAllUsersReceived = false;
                mMyGroupsReceived = false;
                mMyAdminPeerGroupsReceived = false;
                mNewsReceived = false;
                mOpinionsReceived = false;
                mPinboardsReceived = false;
                mLikesReceived = false;
                mApplicationStatesReceived = false;
            } else {
                setProgressLoadingText();
            }
        });
    }

    @Override
    public void handleUsers(List<User> users) {
        runOnUiThread(() -> {
            Log.i("all users", "all users -> true");
            mAllUsersReceived = true;
            checkUpdateProgress();
            LoginHelper.getInstance().setUsersLoaded();
            MyMessageManager.getInstance().getUserProfile(null, MyUserManager.getInstance().getUserId());
        });
    }

    @Override
    public void handleUserProfile(String id, String username, Gender gender, long dob, String position, Tag
            department, Tag site, List<Tag> tags, long lastActive, String phone, String mail, JsonObject
                                           customFields) {
        // Fourth link of the chain. None of the profile fields are used here. The answer only
        // triggers the parallel requests for enabled features and marks disabled features as
        // received, so checkUpdateProgress does not wait for them.
        runOnUiThread(() -> {
            Log.i("my user", "my user -> true");
            mMyUserReceived = true;
            // Admin peer groups are requested here only when both chats and peer groups are
            // enabled. With chats disabled both group flags are set at once, since neither request
            // is ever sent.
            if (MyUserManager.getInstance().areChatsEnabled()) {
                MyMessageManager.getInstance().getMyGroups(null);
                if (MyUserManager.getInstance().arePeerGroupsEnabled()) {
                    MyMessageManager.getInstance().getMyAdminPeerGroups(null);
                } else {
                    mMyAdminPeerGroupsReceived = true;
                }
            } else {
                mMyGroupsReceived = true;
                mMyAdminPeerGroupsReceived = true;
            }
            if (MyUserManager.getInstance().areNewsEnabled()) {
                NewsManager.getNews(null, 4102358400000000L, null);
            } else {
                mNewsReceived = true;
            }
            if (MyUserManager.getInstance().areOpinionsEnabled()) {
                MyMessageManager.getInstance().getOpinions(null, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP, null);
            } else {
                mOpinionsReceived = true;
            }
            if (MyUserManager.getInstance().arePinboardsEnabled()) {
                MyMessageManager.getInstance().getMyPinboards(null);
            } else {
                mPinboardsReceived = true;
            }
            // The broker secret is requested as part of the load, but no flag tracks its answer,
            // so completion never waits for it.
            MyMessageManager.getInstance().getBrokerSecret(null);
            checkUpdateProgress();
        });
    }

    @Override
    public void handleMyGroups(List<Group> groups) {
        runOnUiThread(() -> {
            Log.i("myGroups", "myGroups -> true");
            mMyGroupsReceived = true;
            checkUpdateProgress();
            MyMessageManager.getInstance().getMyAdminPeerGroups(null);
        });
    }

    @Override
    public void handleMyAdminPeerGroups(List<Group> groups) {
        runOnUiThread(() -> {
            Log.i("myAdminPeerGroups", "myAdminPeerGroups -> true");
            mMyAdminPeerGroupsReceived = true;
            checkUpdateProgress();
        });
    }

    @Override
    public void handleGetNews() {
        runOnUiThread(() -> {
            Log.i("news", "news -> true");
            mNewsReceived = true;
            checkUpdateProgress();
        });
    }

    @Override
    public void handleOpinions(List<Opinion> opinions) {
        runOnUiThread(() -> {
            Log.i("opinions", "opinions -> true");
            mOpinionsReceived = true;
            checkUpdateProgress();
        });
    }

    @Override
    public void handleMyPinboards(List<Pinboard> pinboards) {
        runOnUiThread(() -> {
            Log.i("pinboards", "pinboards -> true");
            mPinboardsReceived = true;
            checkUpdateProgress();
        });
    }

    /**
     * Every bind method follows the same pattern: a new receiver, this activity registered as its
     * handler, and a filter whose action is the company prefix plus a fixed suffix. The receiver
     * is then registered with the app-local broadcast manager at SYSTEM_HIGH_PRIORITY.
     */
    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);
        // Minion responses for all tags, my tags, application states, news likes and password
        // changes all use this one action. handleMinionResponse tells them apart by MessageType.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMinionResponseRcv, filter);
    }

    /**
     * Every unbind method detaches the handler and unregisters the receiver. The null check makes
     * a second call a no-op, and resetting the field lets the next bind start clean.
     */
    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    private void bindUsersReceiver() {
        mUsersReceiver = new UsersReceiver();
        mUsersReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUsersReceiver, filter);
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    private void bindUserProfileReceiver() {
        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUserProfileReceiver, filter);
    }

    private void unbindUserProfileReceiver() {
        if (mUserProfileReceiver != null) {
            mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUserProfileReceiver);
            mUserProfileReceiver = null;
        }
    }

    private void bindMyGroupsReceiver() {
        mMyGroupsRcv = new MyGroupsReceiver();
        mMyGroupsRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyGroupsRcv, filter);
    }

    private void unbindMyGroupsReceiver() {
        if (mMyGroupsRcv != null) {
            mMyGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyGroupsRcv);
            mMyGroupsRcv = null;
        }
    }

    private void bindMyAdminPeerGroupsReceiver() {
        mMyAdminPeerGroupsRcv = new MyAdminPeerGroupsReceiver();
        mMyAdminPeerGroupsRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PEER_GROUP_GET_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mMyAdminPeerGroupsRcv, filter);
    }

    private void unbindMyAdminPeerGroupsReceiver() {
        if (mMyAdminPeerGroupsRcv != null) {
            mMyAdminPeerGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mMyAdminPeerGroupsRcv);
            mMyAdminPeerGroupsRcv = null;
        }
    }

    private void bindNewsReceiver() {
        mGetNewsReceiver = new GetNewsReceiver();
        mGetNewsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGetNewsReceiver, filter);
    }

    private void unbindNewsReceiver() {
        if (mGetNewsReceiver != null) {
            mGetNewsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGetNewsReceiver);
            mGetNewsReceiver = null;
        }
    }

    private void bindOpinionsReceiver() {
        mOpinionsReceiver = new OpinionsReceiver();
        mOpinionsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mOpinionsReceiver, filter);
    }

    private void unbindOpinionsReceiver() {
        if (mOpinionsReceiver != null) {
            mOpinionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mOpinionsReceiver);
            mOpinionsReceiver = null;
        }
    }

    private void bindPinboardsReceiver() {
        mPinboardsReceiver = new MyPinboardsReceiver();
        mPinboardsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mPinboardsReceiver, filter);
    }

    private void unbindPinboardsReceiver() {
        if (mPinboardsReceiver != null) {
            mPinboardsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mPinboardsReceiver);
            mPinboardsReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleMinionResponse(MessageType messageType) {
        runOnUiThread(() -> {
            switch (messageType) {
                case ALL_TAGS:
                    Log.i("all Tags", "allTags -> true");
                    mAllTagsReceived = true;
                    checkUpdateProgress();
                    LoginHelper.getInstance().setTagsLoaded();
                    // The next request goes out only if its answer is still missing. For example,
                    // when a retried ALL_TAGS answers after MY_TAGS has already arrived, my tags
                    // are not requested a second time.
                    if (!mMyTagsReceived) {
                        MyMessageManager.getInstance().getMyTags(null);
                    }
                    break;
                case MY_TAGS:
                    Log.i("my Tags", "myTags -> true");
                    mMyTagsReceived = true;
                    checkUpdateProgress();
                    // Same guard for the next link: users are requested only while their answer is
                    // still missing.
                    if (!mAllUsersReceived) {
                        MyMessageManager.getInstance().getUsers(null, null);
                    }
                    break;
                case GET_APPLICATION_STATES:
                    Log.i("application states", "application states -> true");
                    mApplicationStatesReceived = true;
                    checkUpdateProgress();
                    break;
                case NEWS_LIKES:
                    Log.i("news likes", "news likes -> true");
                    mLikesReceived = true;
                    checkUpdateProgress();
                    break;
                case CHANGE_PASSWORD:
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);
                    // The new password becomes the stored token before reconnecting. Disconnecting
                    // first and then starting the service makes the new connection use the updated
                    // token.
                    MyUserManager.getInstance().setToken(mNewPw);
                    mNewPw = null;
                    MqttServiceDelegate.disconnect(this);
                    MqttServiceDelegate.startService(this);
                    Toaster.showToastShort(findViewById(android.R.id.content),
                            getString(R.string.password_changed));
            }
        });
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        if (messageType == MessageType.CHANGE_PASSWORD) {
            runOnUiThread(() -> {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
            });
        } else {
            // Errors 1 to 10 of a load each trigger a retry and raise the count to 10. The
            // eleventh error sees 10, fails the check and ends the load. Types not listed in the
            // switch are ignored without counting.
            if (mErrorCount < 10) {
                switch (messageType) {
                    case ALL_TAGS:
                        mErrorCount++;
                        MyMessageManager.getInstance().getAllTags(null);
                        break;
                    case MY_TAGS:
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyTags(null);
                        break;
                    case USERS:
                        mErrorCount++;
                        MyMessageManager.getInstance().getUsers(null, null);
                        break;
                    case USER_PROFILE:
                        mErrorCount++;
                        MyMessageManager.getInstance().getUserProfile(null, MyUserManager.getInstance().getUserId());
                        break;
                    case GROUPS:
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyGroups(null);
                        break;
                    case ADMIN_PEER_GROUPS:
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyAdminPeerGroups(null);
                        break;
                    case GET_NEWS:
                        mErrorCount++;
                        // Repeats the same news request that handleUserProfile sent, with the same
                        // arguments.
                        NewsManager.getNews(null, 4102358400000000L, null);
                        break;
                    case NEWS_LIKES:
                        mErrorCount++;
                        // Likes are retried through NewsManager.getLikes, the only likes request
                        // made in this class.
                        NewsManager.getLikes(null);
                        break;
                    case OPINIONS:
                        mErrorCount++;
                        MyMessageManager.getInstance().getOpinions(null, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP, null);
                        break;
                    case MY_PINBOARDS:
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyPinboards(null);
                        break;
                    case GET_APPLICATION_STATES:
                        mErrorCount++;
                        MyMessageManager.getInstance().getApplicationStates(null);
                        break;
                }
            } else {
                // Ends the load: the progress UI is hidden, the error is shown, and the
                // in-progress guard and retry count are cleared so the user can start again. The
                // received flags are cleared when the next load starts.
                switch (messageType) {
                    case ALL_TAGS:
                    case MY_TAGS:
                    case USERS:
                    case USER_PROFILE:
                    case GROUPS:
                    case ADMIN_PEER_GROUPS:
                    case GET_NEWS:
                    case NEWS_LIKES:
                    case OPINIONS:
                    case MY_PINBOARDS:
                    case GET_APPLICATION_STATES:
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        mProgressTv.setVisibility(View.GONE);
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                        MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                        mErrorCount = 0;
                        break;
                }
            }
        }
    }
}
