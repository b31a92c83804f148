package fd;

import android.content.Context;
import android.media.ImageReader;

/**
 * The camera that photographs whoever enters a wrong PIN (PinActivity).
 */
public class IntruderCamera extends CameraCapture {

    public IntruderCamera(Context context, int lensFacing, ImageReader.OnImageAvailableListener listener) {
        super(context, lensFacing, listener);
    }
}
