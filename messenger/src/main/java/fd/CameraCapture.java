package fd;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.List;

/**
 * Takes still JPEG pictures with the first camera that faces the given way (a
 * CameraCharacteristics.LENS_FACING_* value), without a preview. Camera work and the reader's
 * callback run on a background thread, whose handler getHandler gives. Without the camera
 * permission, or without such a camera, nothing is opened and capture does nothing.
 */
public class CameraCapture {

    private final Context context;
    private final int lensFacing;
    private final ImageReader.OnImageAvailableListener listener;
    private HandlerThread thread;
    private Handler handler;
    private ImageReader reader;
    private CameraDevice camera;
    private CameraCaptureSession session;

    public CameraCapture(Context context, int lensFacing, ImageReader.OnImageAvailableListener listener) {
        this.context = context.getApplicationContext();
        this.lensFacing = lensFacing;
        this.listener = listener;
    }

    /**
     * The old camera API's id of the front camera (video messages), else of the first camera.
     */
    public static int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return id;
        }
        return 0;
    }

    /**
     * The preview size whose shape is nearest to the view's (sides in either orientation);
     * null when there are no sizes.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        double target = (double) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) Math.max(size.width, size.height) / Math.min(size.width, size.height) - target);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public Handler getHandler() {
        return handler;
    }

    public void open() {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            String cameraId = findCamera(manager);

            if (cameraId == null) {
                return;
            }

            reader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2);
            thread = new HandlerThread("CameraCapture");
            thread.start();
            handler = new Handler(thread.getLooper());
            reader.setOnImageAvailableListener(listener, handler);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    startSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            close();
        }
    }

    private String findCamera(CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);

            if (facing != null && facing == lensFacing) {
                return id;
            }
        }

        return null;
    }

    @SuppressWarnings("deprecation")
    private void startSession() {
        try {
            camera.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    captureSession.close();
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            close();
        }
    }

    /**
     * One still picture; it arrives in the listener given to the constructor.
     */
    public void capture() {
        if (session == null) {
            return;
        }

        try {
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface());
            session.capture(request.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (session != null) {
            session.close();
            session = null;
        }

        if (camera != null) {
            camera.close();
            camera = null;
        }

        if (thread != null) {
            // The reader closes on the camera thread, after a picture already posted there is
            // saved; then the thread ends.
            handler.post(reader::close);
            thread.quitSafely();
            thread = null;
            reader = null;
        }
    }
}
