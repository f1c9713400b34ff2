package team.uplink.app.model.helper;

import android.net.Uri;
import android.webkit.MimeTypeMap;

public class DataHelper {

    /**
     * Returns null when the URL has no recognizable extension or that extension has no registered
     * MIME type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static Uri getUriWithScheme(String imagePath) {
        Uri fileUri = Uri.parse(imagePath);

        if (fileUri.getScheme() == null) {
            fileUri = Uri.parse("file://" + imagePath);
        }

        return fileUri;
    }
}
