package team.uplink.app.model.helper;

/**
 * Tells whether the tags and the users have arrived during a login or a reload of the basic data,
 * since requests that need them wait for them.
 */
public class LoginHelper {

    private static LoginHelper sLoginHelper;

    private boolean mTagsLoaded;
    private boolean mUsersLoaded;

    public static synchronized LoginHelper getInstance() {
        if (sLoginHelper == null) {
            sLoginHelper = new LoginHelper();
        }
        return sLoginHelper;
    }

    public static synchronized void reset() {
        sLoginHelper = null;
    }

    public boolean areTagsLoaded() {
        return mTagsLoaded;
    }

    public void setTagsLoaded() {
        mTagsLoaded = true;
    }

    public boolean areUsersLoaded() {
        return mUsersLoaded;
    }

    public void setUsersLoaded() {
        mUsersLoaded = true;
    }
}
