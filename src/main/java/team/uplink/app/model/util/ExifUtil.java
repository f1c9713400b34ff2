/*
 * Reads the EXIF orientation of an image file and redraws its decoded bitmap upright, giving back
 * the same bitmap object when the file can't be read or no rotation or mirroring is needed.
 */
package team.uplink.app.model.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class ExifUtil {

    /**
     * Turns the decoded bitmap upright as the EXIF orientation of its file says.
     */
    public static Bitmap rotateBitmap(String imagePath, Bitmap bitmap) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(exif.getRotationDegrees());
        // The mirror is post-applied, so it flips the image after the rotation, not before it.
        if (exif.isFlipped()) {
            matrix.postScale(-1, 1);
        }
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
