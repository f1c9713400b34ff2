/*
 * Holds the signed-in user's identity, tokens, profile and connection and login flags in one
 * lazily created instance, loading most fields from the default shared preferences when it is
 * built and writing each change back with an asynchronous apply. Profile responses arrive through
 * setMyUserInfo, which fans out to private setters; department and site are stored as tag ids and
 * resolved back to tags through DbManager. The client id is derived from the user id, so setUserId
 * must run before client topics are requested. Logging out through setLoggedIn(false) wipes the
 * database, preferences and media folders, cancels the MQTT jobs and drops the instance, so the
 * next getInstance call rebuilds it from the cleared preferences.
 */
package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.OpinionUtils;
import team.uplink.app.model.util.UserUtils;
import team.uplink.app.mqtt.MqttDailyJob;
import team.uplink.app.mqtt.MqttDefaultMessageJob;
import team.uplink.app.mqtt.MqttPeriodicJob;
import team.uplink.app.mqtt.MqttSyncJob;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;

/*
 * Using a manager as a global repository of the user info,
 * backed by the shared preferences.
 */
public class MyUserManager {

    /**
     * Returned by getAnonymityPin whatever pin has been stored.
     */
    private static final String DEFAULT_PIN = "0000";
    private static final long FIVE_DAYS_IN_MILLIS = 1000 * 60 * 60 * 24 * 5;
    /**
     * Built on first use by getInstance and set back to null by reset at the end of deleteMyUser.
     */
    private static MyUserManager sMyUserManager;

    /**
     * Each lock guards one flag together with its copy in preferences, so a reader sees the flag
     * only after the write that set it.
     */
    private static final Object connectLock = new Object();
    private static final Object loggedInLock = new Object();

    private SharedPreferences mPrefs;
    private String mUserId;
    private String mClientId;
    private String mToken;
    private String mSuggestionsToken;
    private String mAnonymityPin;
    private String mUsername;
    private String mPosition;
    private Tag mDepartment;
    private Tag mSite;
    private final AtomicBoolean mConnected;
    private final AtomicBoolean mLoggedIn;

    /**
     * A null role is stored as -1, and -1 is also the read default, so a missing or cleared role
     * comes back through UserRole.fromInteger(-1).
     */
    private UserRole mRole;

    /**
     * Memory-only flags: they are not persisted or locked, and they start false each time the
     * instance is rebuilt.
     */
    private boolean mCurrentlyLoggingIn;
    private boolean mCurrentlyUpdatingInfo;

    /**
     * DbManager must be ready here because the stored department and site ids are turned into tags
     * at construction. The token defaults to "" while the other strings default to null;
     * doCredentialsExist treats both as absent.
     */
    private MyUserManager() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        mUserId = mPrefs.getString(UserUtils.USER_ID, null);
        mClientId = mPrefs.getString(UserUtils.CLIENT_ID, null);
        mToken = mPrefs.getString(UserUtils.TOKEN, "");
        mSuggestionsToken = mPrefs.getString(UserUtils.SUGGESTIONS_TOKEN, null);
        mAnonymityPin = mPrefs.getString(UserUtils.ANONYMITY_PIN, null);
        mUsername = mPrefs.getString(UserUtils.USERNAME, null);
        mPosition = mPrefs.getString(UserUtils.POSITION, null);
        mDepartment = DbManager.getInstance().getTag(mPrefs.getString(UserUtils.DEPARTMENT, null));
        mSite = DbManager.getInstance().getTag(mPrefs.getString(UserUtils.SITE, null));
        mConnected = new AtomicBoolean(mPrefs.getBoolean(UserUtils.CONNECTED, false));
        mLoggedIn = new AtomicBoolean(mPrefs.getBoolean(UserUtils.LOGGED_IN, false));
        mRole = UserRole.fromInteger(mPrefs.getInt(UserUtils.ROLE, -1));
    }

    /**
     * After reset, the next call builds a fresh instance from whatever preferences hold at that
     * moment, which is nothing after deleteMyUser.
     */
    public static MyUserManager getInstance() {
        if (sMyUserManager == null) {
            sMyUserManager = new MyUserManager();
        }
        return sMyUserManager;
    }

    private static void reset() {
        sMyUserManager = null;
    }

    /**
     * Fires each request with a null first argument; the feature gates below read the role held
     * when this runs. areApplicationsEnabled always returns false, so the application-state
     * request is never sent.
     */
    public static void updateBasicInfo() {
        MyMessageManager.getInstance().getAllTags(null);
        MyMessageManager.getInstance().getMyTags(null);
        MyMessageManager.getInstance().getUserProfile(null, MyUserManager.getInstance().getUserId());
        MyMessageManager.getInstance().getUsers(null, null);

        if (MyUserManager.getInstance().areChatsEnabled()) {
            MyMessageManager.getInstance().getMyGroups(null);
        }
        if (MyUserManager.getInstance().arePeerGroupsEnabled()) {
            MyMessageManager.getInstance().getMyAdminPeerGroups(null);
        }
        if (MyUserManager.getInstance().areNewsEnabled()) {
            NewsManager.getNews(null, 4102358400000000L, null);
        }
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            MyMessageManager.getInstance().getOpinions(null, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP, null);
        }
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            MyMessageManager.getInstance().getMyPinboards(null);
        }
        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            MyMessageManager.getInstance().getApplicationStates(null);
        }
    }

    /**
     * Each setter applies its own preference edit. A department or site id that DbManager cannot
     * resolve reaches the setter as whatever getTag returns, and a null is stored as a cleared
     * key.
     */
    public void setMyUserInfo(UserProfileResponse userProfile) {
        setUsername(userProfile.getDisplayName());
        setPosition(userProfile.getPosition());
        setDepartment(DbManager.getInstance().getTag(userProfile.getDepartmentId()));
        setSite(DbManager.getInstance().getTag(userProfile.getSite()));
        setTags(userProfile.getTagIds());
        setRole(userProfile.getRole());
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * The user id must be assigned before the client id is derived, because generateClientId reads
     * mUserId. For example, user id "u1" on a device whose Android id is "abc" gives client id
     * "u1abc", which setClientId then regenerates and persists.
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
        this.mClientId = generateClientId();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(UserUtils.USER_ID, this.mUserId);
        editor.apply();
        setClientId();
    }

    /**
     * Derived on first request; it stays null while no non-empty user id is set.
     */
    public String getClientId() {
        if (mClientId == null) {
            setClientId();
        }
        return mClientId;
    }

    /**
     * Stores null when there is no user id, so a later call tries again.
     */
    private void setClientId() {
        mClientId = generateClientId();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(UserUtils.CLIENT_ID, mClientId);
        editor.apply();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(UserUtils.TOKEN, this.mToken);
        editor.apply();
    }

    public String getSuggestionsToken() {
        return mSuggestionsToken;
    }

    public void setSuggestionsToken(String suggestionsToken) {
        this.mSuggestionsToken = suggestionsToken;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(UserUtils.SUGGESTIONS_TOKEN, this.mSuggestionsToken);
        editor.apply();
    }

    /**
     * Ignores mAnonymityPin.
     */
    public String getAnonymityPin() {
        return DEFAULT_PIN;
    }

    public void setAnonymityPin(String anonymityPin) {
        this.mAnonymityPin = anonymityPin;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(UserUtils.ANONYMITY_PIN, this.mAnonymityPin);
        editor.apply();
    }

    public String getUsername() {
        return mUsername;
    }

    private void setUsername(String username) {
        this.mUsername = username;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(UserUtils.USERNAME, this.mUsername);
        editor.apply();
    }

    public String getPosition() {
        return mPosition;
    }

    private void setPosition(String position) {
        this.mPosition = position;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(UserUtils.POSITION, this.mPosition);
        editor.apply();
    }

    public Tag getDepartment() {
        return mDepartment;
    }

    /**
     * Putting a null string removes the key, so the constructor's read then falls back to null and
     * asks DbManager for the tag with a null id.
     */
    private void setDepartment(Tag department) {
        this.mDepartment = department;
        if (department == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(UserUtils.DEPARTMENT, null);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(UserUtils.DEPARTMENT, this.mDepartment.getId());
            editor.apply();
        }
    }

    public Tag getSite() {
        return mSite;
    }

    private void setSite(Tag site) {
        this.mSite = site;
        if (site == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(UserUtils.SITE, null);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(UserUtils.SITE, this.mSite.getId());
            editor.apply();
        }
    }

    /**
     * Tags are not cached here; each call reads them from the database, passing false where
     * isAdmin passes true.
     */
    public List<Tag> getTags() {
        return DbManager.getInstance().getMyTags(false);
    }

    private void setTags(List<String> tagIds) {
        DbManager.getInstance().insertMyTags(tagIds);
    }

    public UserRole getRole() {
        return mRole;
    }

    /**
     * The role is persisted as its integer value so the constructor can map it back with
     * fromInteger.
     */
    private void setRole(UserRole role) {
        this.mRole = role;
        SharedPreferences.Editor editor = mPrefs.edit();
        if (role != null) {
            editor.putInt(UserUtils.ROLE, this.mRole.getValue());
        } else {
            editor.putInt(UserUtils.ROLE, -1);
        }
        editor.apply();
    }

    // The client id is the user id followed by the device's Android id, capped at 100 characters
    private String generateClientId() {
        String clientId = null;
        if (mUserId != null && mUserId.length() > 0) {
            clientId = mUserId + Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            if (clientId.length() > 100) {
                clientId = clientId.substring(0, 100);
            }
        }
        return clientId;
    }

    /**
     * Built from the current user id with no lazy fallback, unlike the client topic below.
     */
    public String getMyUserReceiveTopic() {
        return UsersHelper.getUserReceiveTopic(mUserId);
    }

    public String getMyClientReceiveTopic() {
        if (mClientId == null) {
            setClientId();
        }
        return UsersHelper.getClientReceiveTopic(mClientId);
    }

    /**
     * Subscribes again to every group stored in the local database.
     */
    public void resubscribe() {
        GroupsManager.getInstance().subscribeToGroups(DbManager.getInstance().getGroups());
    }

    /**
     * Clears the database first, then preferences, then media folders. deleteInstanceId blocks on
     * a network call, so it runs on its own thread and its failures are only printed. reset comes
     * last: objects still holding this instance keep its old fields, while new getInstance calls
     * start empty.
     */
    public void deleteMyUser() {
        DbManager.getInstance().deleteAllTables();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).edit().clear().apply();
        MediaUtils.Storage.deleteFolders(MediaUtils.Storage.getStorageFolders());

        new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        reset();
    }

    /**
     * Needs a user id; with mUserId null the equals call throws.
     */
    public boolean isMyUserId(String userId) {
        return mUserId.equals(userId);
    }

    /**
     * Needs a client id; it is not lazily created here as it is in getClientId.
     */
    public boolean isMyClientId(String clientId) {
        return mClientId.equals(clientId);
    }

    public boolean isConnected() {
        synchronized (connectLock) {
            return mConnected.get();
        }
    }

    public void setConnected(boolean connected) {
        synchronized (connectLock) {
            // Whatever the current value, the flag ends up equal to connected; the lock keeps the
            // flag and its stored copy in step for callers using the same lock.
            mConnected.compareAndSet(!connected, connected);
            SharedPreferences.Editor editor = mPrefs.edit();
            // The stored value is read back from the flag after the swap, so preferences match
            // memory.
            editor.putBoolean(UserUtils.CONNECTED, mConnected.get());
            editor.apply();
        }
    }

    public boolean isLoggedIn() {
        synchronized (loggedInLock) {
            return mLoggedIn.get();
        }
    }

    /**
     * Each true call schedules the daily and periodic jobs again, even if already logged in. Each
     * false call runs the whole logout, even if already logged out.
     */
    public void setLoggedIn(boolean loggedIn) {
        synchronized (loggedInLock) {
            mLoggedIn.compareAndSet(!loggedIn, loggedIn);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(UserUtils.LOGGED_IN, mLoggedIn.get());
            editor.apply();
            if (mLoggedIn.get()) {
                MqttDailyJob.schedule();
                MqttPeriodicJob.schedule();
            } else {
                // The flag was just written as false, but this wipes all preferences and drops the
                // singleton before the jobs are cancelled and the logout broadcast goes out.
                MyUserManager.getInstance().deleteMyUser();
                JobManager.instance().cancelAllForTag(MqttDailyJob.TAG);
                JobManager.instance().cancelAllForTag(MqttPeriodicJob.TAG);
                JobManager.instance().cancelAllForTag(MqttSyncJob.TAG);
                JobManager.instance().cancelAllForTag(MqttDefaultMessageJob.TAG);
                MessageBroadcaster.broadcastLoggedOut();
            }
        }
    }

    /**
     * Role-gated flags treat only LITE as restricted, so a null role enables them.
     */
    public boolean areOpinionsEnabled() {
        return mRole != UserRole.LITE;
    }

    public boolean areNewsEnabled() {
        return true;
    }

    public boolean areChatsEnabled() {
        return true;
    }

    public boolean arePeerGroupsEnabled() {
        return areChatsEnabled() && mRole != UserRole.LITE;
    }

    public boolean arePinboardsEnabled() {
        return mRole != UserRole.LITE;
    }

    public boolean areSuggestionsEnabled() {
        return mRole != UserRole.LITE;
    }

    public boolean areDocumentsEnabled() {
        return mRole != UserRole.LITE;
    }

    public boolean areDoneMarksEnabled() {
        return true;
    }

    /**
     * Fixed false, which keeps the applications branch of updateBasicInfo from running.
     */
    public boolean areApplicationsEnabled() {
        return false;
    }

    public boolean areFormsEnabled() {
        return false;
    }

    public boolean isStaffDirectoryEnabled() {
        return mRole != UserRole.LITE;
    }

    public boolean areSelectableTagsEnabled() {
        return mRole != UserRole.LITE;
    }

    public boolean areCustomLinksEnabled() {
        return true;
    }

    public boolean arePrivateGroupsEnabled() {
        return mRole != UserRole.LITE;
    }

    public boolean areOneOnOneGroupsEnabled() {
        return true;
    }

    public boolean areSitesEnabled() {
        return false;
    }

    /**
     * Returns true as soon as any of the user's tags, read with the true argument, has an id in
     * ADMIN_SCOPES; with no tags it returns false.
     */
    public boolean isAdmin() {
        List<String> adminScopes = Arrays.asList(TagsHelper.ADMIN_SCOPES);
        List<Tag> tags = DbManager.getInstance().getMyTags(true);

        for (Tag tag : tags) {
            if (adminScopes.contains(tag.getId())) {
                return true;
            }
        }

        return false;
    }

    public boolean isUserProfileEditable() {
        return true;
    }

    public boolean isPasswordEditable() {
        return mRole != UserRole.LITE;
    }

    public boolean isCurrentlyLoggingIn() {
        return mCurrentlyLoggingIn;
    }

    /**
     * LoginHelper.reset runs on every change, whether the flag is set or cleared.
     */
    public void setCurrentlyLoggingIn(boolean currentlyLoggingIn) {
        LoginHelper.reset();
        this.mCurrentlyLoggingIn = currentlyLoggingIn;
        Log.i("logging in", "" + mCurrentlyLoggingIn);
    }

    public boolean isCurrentlyUpdatingInfo() {
        return mCurrentlyUpdatingInfo;
    }

    /**
     * Also resets LoginHelper on every change, and logs under the same tag as the logging-in flag.
     */
    public void setCurrentlyUpdatingInfo(boolean currentlyUpdatingInfo) {
        LoginHelper.reset();
        this.mCurrentlyUpdatingInfo = currentlyUpdatingInfo;
        Log.i("logging in", "" + mCurrentlyUpdatingInfo);
    }

    /**
     * Both the user id and the token must be non-empty; a token never stored reads as "" and fails
     * the check.
     */
    public boolean doCredentialsExist() {
        return mUserId != null && mUserId.length() > 0 && mToken != null && mToken.length() > 0;
    }
}
