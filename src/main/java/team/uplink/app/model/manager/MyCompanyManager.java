/*
 * Keeps one shared instance that caches the company name and broker secret, read once from the
 * default shared preferences when the instance is made. Each setter updates the cached field first
 * and then writes it back with apply, which persists in the background, so getters see the new
 * value at once. The broker host name is built from the cached name on each call.
 */
package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import team.uplink.app.MyApplication;
import team.uplink.app.model.objects.CompanySettings;

/*
 * The company the user logged in to and its broker secret, backed by the shared preferences.
 */
public class MyCompanyManager {

    private static MyCompanyManager sMyCompanyManager;

    private SharedPreferences mPrefs;
    private String mName;
    private String mSecretKey;

    /**
     * The name falls back to CompanySettings.COMPANY_NAME when nothing is stored. The secret key
     * stays null until setSecretKey stores one. The constructor is private, so getInstance is the
     * only way to get an instance.
     */
    private MyCompanyManager() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        mName = mPrefs.getString("c_name", CompanySettings.COMPANY_NAME);
        mSecretKey = mPrefs.getString("c_secret_key", null);
    }

    public static MyCompanyManager getInstance() {
        if (sMyCompanyManager == null) {
            sMyCompanyManager = new MyCompanyManager();
        }
        return sMyCompanyManager;
    }

    /**
     * A constant from CompanySettings; unlike the name, it is not stored in the preferences.
     */
    public String getPrefix() {
        return CompanySettings.PREFIX;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("c_name", this.mName);
        editor.apply();
    }

    // For example, the company "acme" gives "acme.acme.example".
    public String getBrokerHostName() {
        return mName + CompanySettings.BROKER_HOST_NAME;
    }

    public String getSecretKey() {
        return mSecretKey;
    }

    public void setSecretKey(String secretKey) {
        this.mSecretKey = secretKey;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("c_secret_key", this.mSecretKey);
        editor.apply();
    }
}
