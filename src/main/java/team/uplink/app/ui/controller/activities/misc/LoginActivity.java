/*
 * Runs the sign-in screen: it checks the typed user id, company and password, stores them in the
 * user and company managers, and starts the messaging service. Replies then arrive through
 * broadcast receivers that this activity binds and handles. Each reply sets a received flag and
 * usually requests the next piece of data, in a chain from tags to users to the own profile to the
 * enabled features. checkUpdateProgress compares the flags with the enabled features and opens
 * MainActivity once everything needed has arrived. Errors are retried against one shared budget.
 * Any abort (pause, final error or FCM failure) removes the stored user and disconnects.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.DbManager;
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
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyAdminPeerGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.bcreceiver.register.ConnectionStatusReceiver;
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
import team.uplink.app.mqtt.service.MqttService;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.MainActivity;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, MinionResponseHandler, UserProfileHandler, UsersHandler,
        MyGroupsHandler, MyAdminPeerGroupsHandler, GetNewsHandler, OpinionsHandler, MyPinboardsHandler, ErrorMessageHandler {

    /**
     * Shared budget for the whole login, not for each message type; handleErrorMessage counts it
     * in mErrorCount, which loginUser resets.
     */
    public static final int MAX_RETRIES = 10;

    private EditText mUserIdEt;
    private EditText mCompanyEt;
    private EditText mPwEt;

    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    private TextView mProgressTv;

    /**
     * True from a valid click until MainActivity is started or the login is aborted. onClick,
     * onPause, checkUpdateProgress and several handlers use it as a guard, so every abort path
     * must set it back to false.
     */
    private boolean mLoggingIn;

    /**
     * Trimmed, lower-cased copies of the input. The USER_PROFILE retry uses mUserId, which is the
     * same value handed to MyUserManager.setUserId.
     */
    private String mUserId;
    private String mCompany;

    // messaging

    private MqttService mMqttService;
    /**
     * Set only by mConnection's callbacks and by onPause, so onPause calls unbindService only
     * while a binding is known to exist.
     */
    private boolean mServiceBound;

    /**
     * Each receiver field is created by its bind method and set back to null by its unbind method,
     * so null means the receiver is not registered.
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

    private ConnectionStatusReceiver mConnectionStatusReceiver;

    /**
     * One flag per piece of start-up data. The TOKEN reply clears them all, and
     * setProgressLoadingText counts them for the progress text.
     */
    private boolean mAllTagsReceived;
    private boolean mMyTagsReceived;
    private boolean mAllUsersReceived;
    private boolean mMyUserReceived;
    private boolean mMyGroupsReceived;
    private boolean mMyAdminPeerGroupsReceived;
    private boolean mNewsReceived;
    private boolean mLikesReceived;
    private boolean mOpinionsReceived;
    private boolean mPinboardsReceived;
    private boolean mApplicationStatesReceived;

    /**
     * Counts retries of any message type since the last loginUser call, and is compared with
     * MAX_RETRIES.
     */
    private int mErrorCount = 0;

    /**
     * Gets the MqttService instance from its local binder and tracks whether it is bound. The
     * binding itself is made in the delayed task that onResume schedules.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
            mMqttService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBound = true;

            MqttService.LocalBinder binder = (MqttService.LocalBinder) service;
            mMqttService = binder.getService();
        }
    };

    /**
     * Sets the orientation before the layout is inflated. It fills in the last user id that
     * MyUserManager holds, so a returning user only has to type company and password.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the sensor and phones are locked to portrait. onConfigurationChanged
        // repeats the same choice.
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_login);

        mUserIdEt = findViewById(R.id.input_userid_et);
        String currentUserId = MyUserManager.getInstance().getUserId();
        if (currentUserId != null) {
            mUserIdEt.setText(currentUserId);
        }
        mCompanyEt = findViewById(R.id.input_company_et);
        // Makes the company field's layout visible, since it is needed for the company-based login
        // below.
        findViewById(R.id.input_company_layout).setVisibility(View.VISIBLE);
        mPwEt = findViewById(R.id.input_password_et);
        Button ok = findViewById(R.id.login_ok_btn);
        ok.setOnClickListener(this);

        mProgressBar = findViewById(R.id.login_progress_bar);
        mProgressBarInterceptor = findViewById(R.id.login_progress_bar_interceptor);
        mProgressTv = findViewById(R.id.login_progress_tv);
    }

    /**
     * Either picks up a login still marked as running or hides the progress views. It then asks
     * for the messaging service to be started and bound shortly afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A running login goes on only while MyUserManager reports a connection. The receivers are
        // bound again and the chain restarts with all tags; with no connection, the login flag and
        // progress views are reset instead.
        if (mLoggingIn) {
            if (MyUserManager.getInstance().isConnected()) {
                bindMinionResponseReceiver();
                bindUsersReceiver();
                bindUserProfileReceiver();
                bindMyGroupsReceiver();
                bindMyAdminPeerGroupsReceiver();
                bindNewsReceiver();
                bindOpinionsReceiver();
                bindPinboardsReceiver();
                bindErrorReceiver();

                setProgressLoadingText();

                // Restarts the chain at its first step; handleMinionResponse then carries it on
                // from ALL_TAGS.
                MyMessageManager.getInstance().getAllTags(null);
            }
            else {
                mLoggingIn = false;

                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                mProgressTv.setVisibility(View.GONE);
            }
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);
        }

        // Runs once on a timer thread after 100 ms and then cancels its own Timer. It starts and
        // binds the service only while MyApplication reports the app in the foreground, so a
        // resume followed quickly by leaving the app binds nothing.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MyApplication.isInForeground()) {
                    MqttServiceDelegate.startService(MyApplication.getContext());

                    Intent intent= new Intent(LoginActivity.this, MqttService.class);
                    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                }
                // Cancelling inside run ends the Timer thread once the single task is done,
                // foreground or not.
                timer.cancel();
            }
        }, 100);
    }


    /**
     * Leaving the screen unbinds every receiver, so no handler here runs while paused. A login
     * still running is abandoned: the stored user is removed, the password field is cleared and
     * the service is told to disconnect.
     */
    @Override
    protected void onPause() {
        unbindMinionResponseReceiver();
        unbindUsersReceiver();
        unbindUserProfileReceiver();
        unbindMyGroupsReceiver();
        unbindMyAdminPeerGroupsReceiver();
        unbindNewsReceiver();
        unbindOpinionsReceiver();
        unbindPinboardsReceiver();
        unbindErrorReceiver();

        // mLoggingIn is false after this block, so a later onResume shows the empty form and not a
        // half-finished login.
        if (mLoggingIn) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);
            mPwEt.setText("");

            MyUserManager.getInstance().deleteMyUser();
            MqttServiceDelegate.disconnect(MyApplication.getContext());

            mLoggingIn = false;
        }

        // Guarded by mServiceBound because unbindService on a connection that is not bound throws;
        // the flag is cleared right after, since onServiceDisconnected is not called for a
        // deliberate unbind.
        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
        }

        super.onPause();
    }

    /**
     * Applies the same orientation rule as onCreate, so a configuration change does not unlock
     * rotation on a phone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A second tap during a login only shows a toast. Otherwise it marks the login as started and
     * shows the blocking progress views with 0 of 11 before validating; loginUser hides them again
     * if the input is refused.
     */
    @Override
    public void onClick(View v) {

        if (mLoggingIn) {
            Toast.makeText(this, R.string.already_registered_or_logging_in, Toast.LENGTH_SHORT).show();
        }
        else {
            mLoggingIn = true;

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarInterceptor.setVisibility(View.VISIBLE);
            // The 11 here must match the total that setProgressLoadingText uses, or the counter
            // jumps when the first reply arrives.
            mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data), 0, 11));
            mProgressTv.setVisibility(View.VISIBLE);

            loginUser(mUserIdEt.getText().toString(), mCompanyEt.getText().toString(), mPwEt.getText().toString());
        }
    }

    /**
     * Closes the keyboard, validates the input, and on success stores the credentials, binds all
     * reply receivers and starts the MQTT service. The login continues in the handlers below as
     * replies arrive.
     */
    private void loginUser(String userId, String company, String userToken) {
        closeSoftKeyboard();

        // Requires a non-empty user id and company and a password of at least MIN_PASSWORD_LENGTH characters. Id and
        // company are checked after trimming, so a value of only spaces is refused here.
        if (userId == null || userId.trim().length() <= 0 || company == null || company.trim().length() <= 0 || userToken.length() < CompanySettings.MIN_PASSWORD_LENGTH) {
            // display error message

            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.INVALID_PARAMS, MessageType.CONNECT);

            // On refused input only the password is cleared, so the user can fix the id or company
            // without typing them again.
            mPwEt.setText("");

            mLoggingIn = false;
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);
        }
        else {
            // Resetting mErrorCount gives each new attempt the full MAX_RETRIES budget, and
            // MyUserManager is told that a login is running.
            mLoggingIn = true;
            mErrorCount = 0;
            MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);

            // Id and company are trimmed and lower-cased, for example " Alice " becomes "alice".
            // The password goes to setToken exactly as typed.
            mUserId = userId.trim().toLowerCase();
            mCompany = company.trim().toLowerCase();

            MyUserManager.getInstance().setUserId(mUserId);
            MyCompanyManager.getInstance().setName(mCompany);
            MyUserManager.getInstance().setToken(userToken);

            // The receivers are bound before the service is started, so replies that arrive early
            // already find a handler.
            bindMinionResponseReceiver();
            bindUsersReceiver();
            bindUserProfileReceiver();
            bindMyGroupsReceiver();
            bindMyAdminPeerGroupsReceiver();
            bindNewsReceiver();
            bindOpinionsReceiver();
            bindPinboardsReceiver();
            bindErrorReceiver();

            MqttServiceDelegate.startService(this);
        }
    }

    /**
     * Hides the soft keyboard only when some view has focus. With no focused view, or no
     * InputMethodManager, it does nothing.
     */
    private void closeSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Inflates the create_group menu resource and sets the action bar title to the login string.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_group, menu);

        // getSupportActionBar returns null when the theme has no action bar, and this call does
        // not check for that.
        getSupportActionBar().setTitle(R.string.login);

        return true;
    }

    /**
     * The home (up) button is routed through onBackPressed, so it also just finishes this
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only finishes the activity. It does not abort a running login directly, but the onPause that
     * follows does.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called after the TOKEN reset, on resume during a login, and by checkUpdateProgress whenever
     * the login is not yet complete.
     */
    private void setProgressLoadingText() {
        int received = 0;
        if (mMyTagsReceived) {
            received++;
        }
        if (mAllTagsReceived) {
            received++;
        }
        if (mAllUsersReceived) {
            received++;
        }
        if (mMyUserReceived) {
            received++;
        }
        if (mMyGroupsReceived) {
            received++;
        }
        if (mMyAdminPeerGroupsReceived) {
            received++;
        }
        if (mNewsReceived) {
            received++;
        }
        if (mOpinionsReceived) {
            received++;
        }
        if (mPinboardsReceived) {
            received++;
        }
        if (mLikesReceived) {
            received++;
        }
        if (mApplicationStatesReceived) {
            received++;
        }

        // Counts the eleven received flags against a fixed total of 11, the same total
        // onClick starts with. For example, after ALL_TAGS and MY_TAGS the text gets 2 and 11.
        // Disabled features are marked received in the TOKEN and profile handlers, except likes,
        // which only a NEWS_LIKES response sets.
        mProgressTv.setText(String.format(MyApplication.getContext().getString(R.string.loading_basic_data), received, 11));
    }

    // checks if all initial data is received, if so -> go on to MainActivity
    private synchronized void checkUpdateProgress() {

        // only run on UI thread, so that access to variables is secured
        runOnUiThread(() -> {
            // check if currently logging in and if all relevant data is received -> if so, go to the next Activity

            if (mLoggingIn && mAllTagsReceived && mMyTagsReceived && mAllUsersReceived && mMyUserReceived && (mMyGroupsReceived || !MyUserManager.getInstance().areChatsEnabled()) && (mMyAdminPeerGroupsReceived || !MyUserManager.getInstance().arePeerGroupsEnabled()) && (mNewsReceived || !MyUserManager.getInstance().areNewsEnabled()) && (mOpinionsReceived || !MyUserManager.getInstance().areOpinionsEnabled()) && (mPinboardsReceived || !MyUserManager.getInstance().arePinboardsEnabled()) && (mLikesReceived || !MyUserManager.getInstance().areNewsEnabled()) && (mApplicationStatesReceived || !MyUserManager.getInstance().areApplicationsEnabled())) {
                // NEW_TASK together with CLEAR_TASK removes this activity's task, so back from
                // MainActivity does not return to the login form.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The flag is cleared before startActivity, so the onPause that follows does not
                // treat the finished login as abandoned and delete the user.
                mLoggingIn = false;
                MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);

                startActivity(intent);
                finish();
            }
            else {
                setProgressLoadingText();
            }
        });
    }


    ////////////////////////////// Minion response //////////////////////////////////////

    @Override
    public void handleMinionResponse(MessageType messageType) {
        // Runs on the UI thread so that the flags are only touched there. ALL_TAGS, MY_TAGS,
        // NEWS_LIKES, GET_APPLICATION_STATES and TOKEN set flags or start requests; the USERS,
        // USER_PROFILE and GROUPS cases do nothing here, because those replies are counted in
        // their own handlers.
        runOnUiThread(() -> {
            switch (messageType) {
                // First link of the chain: marks tags as loaded in LoginHelper, then asks for the
                // user's own tags unless they are already there.
                case ALL_TAGS: {
                    Log.i("all Tags", "allTags -> true");
                    mAllTagsReceived = true;

                    LoginHelper.getInstance().setTagsLoaded();
                    checkUpdateProgress();

                    if (!mMyTagsReceived) {
                        MyMessageManager.getInstance().getMyTags(null);
                    }
                    break;
                }
                case MY_TAGS: {
                    Log.i("my Tags", "myTags -> true");
                    mMyTagsReceived = true;
                    checkUpdateProgress();

                    // Asks for all users next; handleUsers takes the chain on from there.
                    if (!mAllUsersReceived) {
                        MyMessageManager.getInstance().getUsers(null, null);
                    }

                    break;
                }
                case USERS: {
                    break;
                }
                case USER_PROFILE: {
                    break;
                }
                case GROUPS: {
                    break;
                }
                // Likes are requested only from handleGetNews, so this flag can only become true
                // when news is enabled.
                case NEWS_LIKES: {
                    Log.i("news likes", "news likes -> true");
                    mLikesReceived = true;
                    checkUpdateProgress();

                    break;
                }
                case GET_APPLICATION_STATES: {
                    Log.i("application states", "application states -> true");
                    mApplicationStatesReceived = true;
                    checkUpdateProgress();

                    break;
                }
                // Sent after the connection succeeds. It clears all flags, marks the user as
                // logged in, requests an FCM device token for the server, clears the local
                // database and starts the tag chain and the application states request.
                case TOKEN: {
                    // The database is cleared below, so what an earlier attempt received counts
                    // no more and the chain starts again from the tags.
                    mAllTagsReceived = mMyTagsReceived = mAllUsersReceived = mMyUserReceived = mMyGroupsReceived = false;
                    mMyAdminPeerGroupsReceived = mNewsReceived = mLikesReceived = mOpinionsReceived = false;
                    mPinboardsReceived = mApplicationStatesReceived = false;
                    setProgressLoadingText();

                    // Marked as logged in here, before any data arrives; the abort paths call
                    // deleteMyUser to undo this.
                    MyUserManager.getInstance().setLoggedIn(true);

                    // retrieve FCM token and send to server
                    OnSuccessListener<InstanceIdResult> successListener = instanceIdResult -> {
                        // A null token is not sent; the login goes on without it, because no flag
                        // waits for the FCM step.
                        String deviceToken = instanceIdResult.getToken();
                        if (deviceToken != null) {
                            MyMessageManager.getInstance().sendFCMToken(null, deviceToken);
                        }
                    };
                    // An FCM failure aborts the login like the final error path: progress hidden,
                    // UNKNOWN_ERROR shown, password cleared, user deleted and disconnected.
                    OnFailureListener failureListener = e -> {
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        mProgressTv.setVisibility(View.GONE);

                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, messageType);

                        mPwEt.setText("");

                        MyUserManager.getInstance().deleteMyUser();
                        MqttServiceDelegate.disconnect(MyApplication.getContext());

                        mLoggingIn = false;
                    };
                    // The listeners are bound to this activity, so the Tasks API drops them when
                    // the activity stops; a result that arrives after leaving the screen is
                    // ignored.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, successListener).addOnFailureListener(this, failureListener);

                    // clear database
                    DbManager.getInstance().deleteAllDataTables();

                    // mAllTagsReceived was just set to false, so this sends the tag request and
                    // starts the chain.
                    if (!mAllTagsReceived) {
                        MyMessageManager.getInstance().getAllTags(null);
                    }

                    // With applications disabled, the flag is set directly and progress is
                    // checked, so that item counts as done without a request.
                    if (!mApplicationStatesReceived && MyUserManager.getInstance().areApplicationsEnabled()) {
                        MyMessageManager.getInstance().getApplicationStates(null);
                    }
                    else {
                        mApplicationStatesReceived = true;
                        checkUpdateProgress();
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        });
    }

    ////////////////////////////// GetUsers //////////////////////////////////////

    @Override
    public void handleUsers(List<User> users) {
        // Marks users as loaded in LoginHelper, then requests the own profile by the id stored in
        // MyUserManager, unless it is already there.
        runOnUiThread(() -> {
            Log.i("all users", "all users -> true");
            mAllUsersReceived = true;

            LoginHelper.getInstance().setUsersLoaded();
            checkUpdateProgress();

            if (!mMyUserReceived) {
                MyMessageManager.getInstance().getUserProfile(null, MyUserManager.getInstance().getUserId());
            }
        });
    }

    ////////////////////////////// GetProfile //////////////////////////////////////

    @Override
    public void handleUserProfile(String id, String username, Gender gender, long dob, String position,
                                  Tag department, Tag site, List<Tag> tags, long lastActive, String phone, String mail, JsonObject customFields) {
        // The profile values are not used here; only the fact that the reply arrived counts. It
        // then starts one request for each enabled feature and marks each disabled one as
        // received, so checkUpdateProgress does not wait for it.
        runOnUiThread(() -> {
            Log.i("my user", "my user -> true");
            mMyUserReceived = true;

            // For example, with chats disabled no group request is sent and mMyGroupsReceived is
            // true at once, which also raises the progress count by one.
            if (!mMyGroupsReceived && MyUserManager.getInstance().areChatsEnabled()) {
                Log.i("login user profile", "getGroups");
                MyMessageManager.getInstance().getMyGroups(null);
            }
            else {
                mMyGroupsReceived = true;
            }

            if (!mMyAdminPeerGroupsReceived && MyUserManager.getInstance().arePeerGroupsEnabled()) {
                MyMessageManager.getInstance().getMyAdminPeerGroups(null);
            }
            else {
                mMyAdminPeerGroupsReceived = true;
            }

            if (!mNewsReceived && MyUserManager.getInstance().areNewsEnabled()) {
                // The same timestamp constant is used in the GET_NEWS retry in handleErrorMessage,
                // so both requests stay alike.
                NewsManager.getNews(null, 4102358400000000L, null);
            }
            else {
                mNewsReceived = true;
            }
            if (!mOpinionsReceived && MyUserManager.getInstance().areOpinionsEnabled()) {
                MyMessageManager.getInstance().getOpinions(null, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP, null);
            }
            else {
                mOpinionsReceived = true;
            }
            if (!mPinboardsReceived && MyUserManager.getInstance().arePinboardsEnabled()) {
                MyMessageManager.getInstance().getMyPinboards(null);
            }
            else {
                mPinboardsReceived = true;
            }

            // The broker secret is requested on every profile reply, but no flag tracks its reply,
            // so the login can finish before it arrives.
            MyMessageManager.getInstance().getBrokerSecret(null);

            // One check after all the requests above; it finishes the login at once if every
            // enabled feature was disabled and the earlier steps are done.
            checkUpdateProgress();
        });
    }

    ////////////////////////////// MyGroups //////////////////////////////////////

    @Override
    public void handleMyGroups(List<Group> groups) {
        // Counts the groups reply; the list itself is not used here.
        runOnUiThread(() -> {
            Log.i("myGroups", "myGroups -> true");
            mMyGroupsReceived = true;

            checkUpdateProgress();
        });
    }

    ////////////////////////////// MyAdminPeerGroups //////////////////////////////////////

    @Override
    public void handleMyAdminPeerGroups(List<Group> peerGroups) {
        // Counts the admin peer groups reply; the list is not used here.
        runOnUiThread(() -> {
            Log.i("myAdminPeerGroups", "myAdminPeerGroups -> true");
            mMyAdminPeerGroupsReceived = true;

            checkUpdateProgress();
        });
    }

    ////////////////////////////// GetNews //////////////////////////////////////

    @Override
    public void handleGetNews() {
        // News leads to the likes request unless likes are already there. Likes are only ever
        // requested from here.
        runOnUiThread(() -> {
            Log.i("news", "news -> true");
            mNewsReceived = true;

            if (!mLikesReceived) {
                NewsManager.getLikes(null);
            }

            checkUpdateProgress();
        });

    }

    ////////////////////////////// GetOpinions //////////////////////////////////////

    @Override
    public void handleOpinions(List<Opinion> opinions) {
        // Counts the opinions reply; the list is not used here.
        runOnUiThread(() -> {
            Log.i("opinions", "opinions -> true");
            mOpinionsReceived = true;

            checkUpdateProgress();
        });
    }


    ////////////////////////////// MyPinboards //////////////////////////////////////

    @Override
    public void handleMyPinboards(List<Pinboard> pinboards) {
        // Unlike the other handlers, the pinboards reply counts only while a login is running.
        runOnUiThread(() -> {
            Log.i("pinboards", "pinboards -> true");
            if (mLoggingIn) {
                mPinboardsReceived = true;

                checkUpdateProgress();
            }
        });
    }

    ////////////////////////////// All -> ErrorMessage //////////////////////////////////////

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Below MAX_RETRIES, each known data type is requested again and adds one to the shared
        // counter. For example, seven USERS errors and three NEWS_LIKES errors use up all ten, so
        // the next error of any listed type aborts the login.
        runOnUiThread(() -> {
            if (mErrorCount < MAX_RETRIES) {
                switch (messageType) {
                    case ALL_TAGS: {
                        // Each retry repeats the request that started this step, with the same
                        // arguments, so the reply feeds the normal handler chain.
                        mErrorCount++;
                        MyMessageManager.getInstance().getAllTags(null);

                        break;
                    }
                    case MY_TAGS: {
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyTags(null);

                        break;
                    }
                    case USERS: {
                        mErrorCount++;
                        MyMessageManager.getInstance().getUsers(null, null);

                        break;
                    }
                    case USER_PROFILE: {
                        mErrorCount++;
                        MyMessageManager.getInstance().getUserProfile(null, mUserId);

                        break;
                    }
                    case GROUPS: {
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyGroups(null);

                        break;
                    }
                    case ADMIN_PEER_GROUPS: {
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyAdminPeerGroups(null);

                        break;
                    }
                    case GET_NEWS: {
                        mErrorCount++;
                        NewsManager.getNews(null, 4102358400000000L, null);

                        break;
                    }
                    case NEWS_LIKES: {
                        mErrorCount++;
                        NewsManager.getLikes(null);

                        break;
                    }
                    case OPINIONS: {
                        mErrorCount++;

                        MyMessageManager.getInstance().getOpinions(null, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP, null);

                        break;
                    }
                    case MY_PINBOARDS: {
                        mErrorCount++;
                        MyMessageManager.getInstance().getMyPinboards(null);

                        break;
                    }
                    case GET_APPLICATION_STATES: {
                        mErrorCount++;
                        MyMessageManager.getInstance().getApplicationStates(null);

                        break;
                    }
                    // A CONNECT error is not retried and does not use the budget. During a login
                    // it hides the progress, shows the error and disconnects, but keeps the typed
                    // password and the stored user.
                    case CONNECT: {
                        if (mLoggingIn) {
                            mProgressBar.setVisibility(View.GONE);
                            mProgressBarInterceptor.setVisibility(View.GONE);
                            mProgressTv.setVisibility(View.GONE);

                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);

                            mLoggingIn = false;
                            MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);

                            MqttServiceDelegate.disconnect(MyApplication.getContext());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else {
                // display error
                switch (messageType) {
                    // Once the budget is used up, every listed type aborts the whole login. Other
                    // message types fall to default and change nothing.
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
                    case CONNECT: {
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        mProgressTv.setVisibility(View.GONE);

                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);

                        mPwEt.setText("");

                        // Removes the user that loginUser stored and disconnects, so a new attempt
                        // starts from the form.
                        MyUserManager.getInstance().deleteMyUser();
                        MqttServiceDelegate.disconnect(MyApplication.getContext());

                        mLoggingIn = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////

    private void bindMinionResponseReceiver() {
        // Creates a new receiver, makes this activity its handler and registers it for the company
        // prefix plus the minion suffix. The other bind methods follow the same pattern with their
        // own suffix and receiver type.
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        // Every receiver uses SYSTEM_HIGH_PRIORITY, so the order-enabled broadcast manager can
        // deliver to it ahead of lower-priority receivers of the same action.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMinionResponseRcv, intentFilter);
    }

    /**
     * Null-guarded, so onPause can call it when nothing was bound. It removes the handler link
     * before unregistering, and nulls the field so the next bind starts fresh.
     */
    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMinionResponseRcv);

            mMinionResponseRcv = null;
        }
    }

    /**
     * Same bind pattern, for the users reply that handleUsers processes.
     */
    private void bindUsersReceiver() {
        mUsersReceiver = new UsersReceiver();
        mUsersReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUsersReceiver, intentFilter);
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUsersReceiver);

            mUsersReceiver = null;
        }
    }

    /**
     * Same bind pattern, for the profile reply that handleUserProfile processes.
     */
    private void bindUserProfileReceiver() {
        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUserProfileReceiver, intentFilter);
    }

    private void unbindUserProfileReceiver() {
        if (mUserProfileReceiver != null) {
            mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUserProfileReceiver);

            mUserProfileReceiver = null;
        }
    }

    /**
     * Same bind pattern, for the groups reply that handleMyGroups processes.
     */
    private void bindMyGroupsReceiver() {
        mMyGroupsRcv = new MyGroupsReceiver();
        mMyGroupsRcv.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyGroupsRcv, intentFilter);
    }

    private void unbindMyGroupsReceiver() {
        if (mMyGroupsRcv != null) {
            mMyGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyGroupsRcv);

            mMyGroupsRcv = null;
        }
    }

    /**
     * Same bind pattern, for the admin peer groups reply.
     */
    private void bindMyAdminPeerGroupsReceiver() {
        mMyAdminPeerGroupsRcv = new MyAdminPeerGroupsReceiver();
        mMyAdminPeerGroupsRcv.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PEER_GROUP_GET_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyAdminPeerGroupsRcv, intentFilter);
    }

    private void unbindMyAdminPeerGroupsReceiver() {
        if (mMyAdminPeerGroupsRcv != null) {
            mMyAdminPeerGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyAdminPeerGroupsRcv);

            mMyAdminPeerGroupsRcv = null;
        }
    }

    /**
     * Same bind pattern, for the news reply that handleGetNews processes.
     */
    private void bindNewsReceiver() {
        mGetNewsReceiver = new GetNewsReceiver();
        mGetNewsReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGetNewsReceiver, intentFilter);
    }

    private void unbindNewsReceiver() {
        if (mGetNewsReceiver != null) {
            mGetNewsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGetNewsReceiver);

            mGetNewsReceiver = null;
        }
    }

    /**
     * Same bind pattern, for the opinions reply.
     */
    private void bindOpinionsReceiver() {
        mOpinionsReceiver = new OpinionsReceiver();
        mOpinionsReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mOpinionsReceiver, intentFilter);
    }

    private void unbindOpinionsReceiver() {
        if (mOpinionsReceiver != null) {
            mOpinionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mOpinionsReceiver);

            mOpinionsReceiver = null;
        }
    }

    /**
     * Same bind pattern, for the pinboards reply, which counts only while mLoggingIn is true.
     */
    private void bindPinboardsReceiver() {
        mPinboardsReceiver = new MyPinboardsReceiver();
        mPinboardsReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mPinboardsReceiver, intentFilter);
    }

    private void unbindPinboardsReceiver() {
        if (mPinboardsReceiver != null) {
            mPinboardsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mPinboardsReceiver);

            mPinboardsReceiver = null;
        }
    }

    /**
     * Same bind pattern, for error replies of any message type. These are handled in
     * handleErrorMessage with the shared retry budget.
     */
    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);

            mErrorRcv = null;
        }
    }
}
