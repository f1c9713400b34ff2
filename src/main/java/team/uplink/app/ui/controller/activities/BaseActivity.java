/*
 * Base for the app's activities that ties screen orientation, login state and the MQTT connection
 * to the activity lifecycle. Orientation follows the sensor on tablets and stays portrait on
 * phones, set on create and again on every configuration change. Each resume either sends a
 * logged-out user to LoginActivity, or cancels the tagged background MQTT jobs, starts the MQTT
 * service shortly after, registers network, airplane-mode and logged-out receivers and clears
 * notifications; onPause unregisters those receivers. checkAppVersion runs one-time data refetches
 * keyed on a stored version number.
 */
package team.uplink.app.ui.controller.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;

import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.bcreceiver.AirplaneModeReceiver;
import team.uplink.app.mqtt.bcreceiver.LoggedOutReceiver;
import team.uplink.app.mqtt.bcreceiver.NetworkChangeReceiver;
import team.uplink.app.mqtt.handler.LoggedOutHandler;
import team.uplink.app.mqtt.service.MqttService;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;

public abstract class BaseActivity extends AppCompatActivity implements LoggedOutHandler {

    /**
     * Receivers exist only from onResume to onPause and are null otherwise, which is how onPause
     * knows whether there is anything to unregister.
     */
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private AirplaneModeReceiver mAirplaneModeReceiver;

    private LoggedOutReceiver mLoggedOutReceiver;

    /**
     * Set and cleared only by the callbacks of mConnection below.
     */
    private boolean mServiceBound;
    private MqttService mMqttService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Default activity properties
        super.onCreate(savedInstanceState);

        if (ViewUtils.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Orientation is requested again before super so the lock still holds after rotation or
        // other configuration changes.
        if (ViewUtils.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // General application resume actions

        super.onResume();

        // A logged-out user is sent to login with the task cleared, so back cannot return here;
        // the early return skips all registration, leaving the receiver fields null for onPause.
        if (!MyUserManager.getInstance().isLoggedIn()) {
            final Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            return;
        }

        // The activity keeps the connection itself while in the foreground
        JobManager.instance().cancelAllForTag("job_mqtt_tag");

        // Runs on a Timer thread after 100 ms; foreground is checked again at that point, as the
        // app may have left the foreground during the delay.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (MyApplication.isInForeground()) {
                    MqttServiceDelegate.startService(MyApplication.getContext());
                }
            }
        }, 100);

        // Each resume registers fresh instances and keeps them in fields so onPause can unregister
        // exactly these.
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mAirplaneModeReceiver = new AirplaneModeReceiver();
        registerReceiver(mAirplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        bindLoggedOutReceiver();

        NotificationManagerCompat.from(MyApplication.getContext()).cancelAll();
    }

    @Override
    protected void onPause() {
        // General application suspend actions

        if (null != this.mNetworkChangeReceiver) {
            unregisterReceiver(this.mNetworkChangeReceiver);
            this.mNetworkChangeReceiver = null;
        }
        if (null != this.mAirplaneModeReceiver) {
            unregisterReceiver(this.mAirplaneModeReceiver);
            this.mAirplaneModeReceiver = null;
        }

        unbindLoggedOutReceiver();

        super.onPause();
    }

    public void checkAppVersion() {
        // When not in the foreground nothing is stored, so the check runs again on a later call.
        if (!MyApplication.isInForeground()) {
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        final int savedVersion = sp.getInt("ul_lv", 0);

        // A stored value of 90 or more means the migration already ran, so nothing is fetched or
        // written.
        if (savedVersion >= 90) {
            return;
        }

        // Zero is the default when nothing is stored, so a first run refetches nothing and only
        // records 90. Example: a stored 25 skips the below-19 block, fetches application states if
        // enabled (below 30) and all tags (below 39), then stores 90.
        if (savedVersion != 0) {
            // update from a saved version lower than 19
            if (savedVersion < 19) {
                MyMessageManager.getInstance().getUsers(null, null);
                MyMessageManager.getInstance().getMyGroups(null);
                MyMessageManager.getInstance().getMyAdminPeerGroups(null);
            }

            if (savedVersion < 30) {
                if (MyUserManager.getInstance().areApplicationsEnabled())
                    MyMessageManager.getInstance().getApplicationStates(null);
            }

            if (savedVersion < 39) {
                MyMessageManager.getInstance().getAllTags(null);
            }
        }

        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ul_lv", 90);
        editor.apply();
    }

    private void bindLoggedOutReceiver() {
        this.mLoggedOutReceiver = new LoggedOutReceiver();
        this.mLoggedOutReceiver.registerHandler(this);

        // The action name includes the company prefix, so only logged-out broadcasts for that
        // prefix reach this receiver; the priority ranks it among receivers when delivery is
        // ordered.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "LOGGED_OUT_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mLoggedOutReceiver, filter);
    }

    private void unbindLoggedOutReceiver() {
        if (null != this.mLoggedOutReceiver) {
            // The handler is detached before the receiver is removed, and the field is nulled so a
            // repeated unbind does nothing.
            this.mLoggedOutReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(this.mLoggedOutReceiver);
            this.mLoggedOutReceiver = null;
        }
    }

    /**
     * Same redirect as a logged-out resume: LoginActivity with the task cleared, then this
     * activity finishes.
     */
    @Override
    public void handleLoggedOut() {
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mServiceBound = false;
            mMqttService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mServiceBound = true;
            // The cast holds only when the bound service returns its LocalBinder, as an in-process
            // service does.
            MqttService.LocalBinder localBinder = (MqttService.LocalBinder) iBinder;
            mMqttService = localBinder.getService();
        }
    };
}
