/*
 * Builds one matrix from the EXIF rotation and from a horizontal flip, then draws a filtered copy
 * through it. When neither applies, the same bitmap comes back uncopied.
 */
package fd;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

/**
 * Turns a decoded photo upright by its EXIF orientation, optionally mirrored (front camera).
 */
public class BitmapOrientation {

    public static Bitmap fixOrientation(Bitmap bitmap, ExifInterface exif, boolean mirror) {
        Matrix matrix = new Matrix();
        int degrees = exif.getRotationDegrees();

        if (degrees != 0) {
            matrix.postRotate(degrees);
        }

        // A mirror request and an EXIF flip cancel out, so the scale is added only when exactly
        // one of them is set.
        if (mirror != exif.isFlipped()) {
            matrix.postScale(-1, 1);
        }

        if (matrix.isIdentity()) {
            return bitmap;
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
