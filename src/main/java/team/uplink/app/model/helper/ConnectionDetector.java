/*
 * Answers, through ConnectivityManager, whether a network is active and connected, either for a
 * given context or for the application context that MyApplication keeps.
 */
package team.uplink.app.model.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import team.uplink.app.MyApplication;

public class ConnectionDetector {

    public static boolean isConnected() {
        return isConnectingToInternet(MyApplication.getContext());
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as offline.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
