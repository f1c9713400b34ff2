package team.uplink.app.model.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import team.uplink.app.MyApplication;

/**
 * Turns the Uris that pickers return into local files, names and MIME types.
 */
public class RealPathUtil {

    /**
     * A content Uri is copied into the cache directory, as its provider need not expose a file.
     * Null when it cannot be read.
     */
    public static String getFilePathFromURI(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = MyApplication.getContext().getContentResolver();
        File file = new File(MyApplication.getContext().getCacheDir(), getFilename(resolver, uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            FileUtils.copyInputStreamToFile(in, file);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static String getFilename(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no provider or no such column: the last path segment names it
        }
        return getFilenameFromPath(uri.getPath());
    }

    public static String getFilenameFromPath(String path) {
        return new File(path).getName();
    }

    public static String getMimeType(Uri uri) {
        return DataHelper.getMimeType(uri.toString());
    }
}
