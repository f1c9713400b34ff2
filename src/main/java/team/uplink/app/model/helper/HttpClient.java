package team.uplink.app.model.helper;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client of the app; callers add their own Authorization header.
 */
public class HttpClient {

    private static final OkHttpClient sInstance = new OkHttpClient();

    public static OkHttpClient getInstance() {
        return sInstance;
    }
}
