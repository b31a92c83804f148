/*
 * Records a short video (media type 1) or a voice message into the app's files directory and
 * returns the file path to the caller. A voice recording starts straight from onCreate. A video
 * waits for the preview surface; surfaceChanged then opens the camera, sizes and starts the
 * preview, and begins recording. startRecording and stopRecording share the recorder, the camera
 * lock and the recording flag, while a CountDownTimer caps the length and updates the on-screen
 * time. After a stop the user can retake, which creates a new timestamped file, or send, which
 * returns the path and media type with RESULT_OK.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import fd.CameraCapture;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

import java.io.File;
import java.io.IOException;

public class MediaMessageActivity extends BaseContextActivity implements SurfaceHolder.Callback {

    private ImageButton recordButton;
    private ImageButton retakeButton;
    private ImageButton sendButton;
    private TextView recordTimeText;
    private ConstraintLayout recordingWrap;
    private ImageView recordDot;
    private SurfaceView cameraPreview;

    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder surfaceHolder;

    private int mediaType;
    private String outputPath;
    private boolean recording;
    private boolean backPressed;
    private boolean previewStarted;
    private CountDownTimer timer;
    /**
     * Holds milliseconds when the timer sets it, but formatRemainingTime divides it down to seconds
     * in place, so it must be set again before each format.
     */
    private int remainingMillis = 0;
    /**
     * Computed in setCameraDisplayOrientation and reused by setupRecorder for the recorder's
     * orientation hint.
     */
    private int displayOrientation = 0;
    private int cameraId;

    @Override
    public void onBackPressed() {
        // Set before super so that the stopRecording which onPause runs while the activity closes
        // keeps the retake and send buttons hidden.
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media_message);
        AndroidApp.getInstance().preload();

        // 1 = video message, anything else = voice message
        mediaType = getIntent().getIntExtra("media_type", 1);

        recordTimeText = findViewById(R.id.record_time);
        recordTimeText.setText(formatRemainingTime());
        recordingWrap = findViewById(R.id.recording_wrap);
        recordDot = findViewById(R.id.record_dot);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this::sendRecording);
        retakeButton = findViewById(R.id.retake_btn);
        retakeButton.setOnClickListener(this::retakeRecording);
        recordButton = findViewById(R.id.record_btn);
        recordButton.setOnClickListener(this::toggleRecording);

        // The video path defers opening the camera and recording to the surface callbacks, because
        // the preview needs a ready surface; the voice path has no preview and starts at once.
        if (mediaType == 1) {
            cameraPreview = findViewById(R.id.camera_preview);
            surfaceHolder = cameraPreview.getHolder();
            surfaceHolder.addCallback(this);
        } else {
            findViewById(R.id.camera_preview).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.title)).setText(R.string.new_voice_message);
            startRecording();
        }
    }

    private String formatRemainingTime() {
        // Example: 14500 becomes 14, giving 14 seconds and 0 minutes, so the result is "00:14"; in
        // onCreate the field is still 0, so it shows "00:00".
        remainingMillis /= 1000;
        int seconds = remainingMillis % 60;
        int minutes = remainingMillis / 60;

        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    private void setupRecorder() {
        recorder = new MediaRecorder();

        if (mediaType == 1) {
            // The camera must be unlocked before setCamera so the recorder can drive it;
            // stopRecording locks it again afterwards.
            camera.unlock();
            recorder.setCamera(camera);
            // Both sources are set before setProfile, which applies the output format and
            // encoders, and the output file comes after that, as MediaRecorder requires.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            outputPath = new File(getFilesDir(), "video_message_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
            CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            recorder.setProfile(profile);
            recorder.setOutputFile(outputPath);
            recorder.setPreviewDisplay(surfaceHolder.getSurface());
            recorder.setMaxDuration(getMaxDuration());
            // The front camera's display orientation is mirrored, so its hint undoes the mirror:
            // example, 90 gives 270. A back camera's hint is its display orientation.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            recorder.setOrientationHint(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - displayOrientation) % 360 : displayOrientation);
        } else {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The output format must precede the output file and the audio encoder.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            outputPath = new File(getFilesDir(), "voice_message_" + System.currentTimeMillis() + ".3gp").getAbsolutePath();
            recorder.setOutputFile(outputPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
    }

    private void sendRecording(View view) {
        // The caller reads the path and media type from these extras.
        Intent result = new Intent();
        result.putExtra("output_file", outputPath);
        result.putExtra("media_type", mediaType);
        setResult(RESULT_OK, result);
        finish();
    }

    private void retakeRecording(View view) {
        // startRecording builds a fresh recorder with a new timestamped path, so a retake writes a
        // separate file.
        startRecording();
    }

    private void toggleRecording(View view) {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void openCamera() {
        // Opens the camera only while none is held. If Camera.open fails, the exception is
        // swallowed and camera stays null, so startCameraPreview then throws and surfaceChanged
        // finishes the activity.
        if (camera == null) {
            cameraId = CameraCapture.getCameraId();
            try {
                camera = Camera.open(cameraId);
                setCameraDisplayOrientation();
            } catch (Exception ignored) {
            }
        }
    }

    private void setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        // Turns the display rotation constant into degrees; ROTATION_0 keeps 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // Example: a front camera with orientation 270 at rotation 0 gives (270+0)%360=270, then
        // (360-270)%360=90. A back camera with orientation 90 at rotation 90 gives
        // (90-90+360)%360=0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        // Kept for setupRecorder's orientation hint.
        displayOrientation = result;
        camera.setDisplayOrientation(result);
    }

    private void startCameraPreview(int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        // When the helper returns null, the camera's default preview size and the view's layout
        // stay unchanged.
        Camera.Size optimalSize = CameraCapture.getOptimalPreviewSize(camera.getParameters().getSupportedPreviewSizes(), width, height);

        if (optimalSize != null) {
            resizePreview(optimalSize.width, optimalSize.height);
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
            camera.setParameters(parameters);
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException ignored) {
        }
    }

    private void startRecording() {
        // Creates a new MediaRecorder on every call, including a retake.
        setupRecorder();
        recordingWrap.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        retakeButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        recording = true;

        try {
            // When prepare() fails, the recording is stopped at once and start() is not called.
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopRecording();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            stopRecording();
            return;
        }

        recorder.start();
        // The timer starts after recorder.start so the on-screen time follows the recording.
        startTimer();
    }

    private void startTimer() {
        // Reset so that a previous recording's value does not show before the first tick.
        remainingMillis = 0;
        timer = new CountDownTimer(getMaxDuration(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stores the time remaining, so the label counts down. Example: a 15000 ms limit
                // gives a first tick of about 14990, shown as "00:14".
                remainingMillis = (int) millisUntilFinished;
                recordTimeText.setText(formatRemainingTime());
                recordDot.setVisibility(View.INVISIBLE);
                // Hides the dot every second and shows it again 250 ms later, which makes it
                // blink.
                new Handler(Looper.getMainLooper()).postDelayed(this::showRecordDot, 250);
            }

            @Override
            public void onFinish() {
                // Runs when the duration limit is reached and stops the recording without user
                // input.
                stopRecording();
            }

            private void showRecordDot() {
                recordDot.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private int getMaxDuration() {
        boolean isPro = AppPreferences.getInstance().getBoolean("subscription_active");
        // Video is limited to 15 s, or 30 s with an active subscription; voice is limited to 30 s,
        // or 60 s with an active subscription.
        int maxDuration = mediaType == 1 ? (isPro ? 30000 : 15000) : (isPro ? 60000 : 30000);

        return maxDuration;
    }

    private void stopRecording() {
        // Cleared first so that a later onPause or surfaceDestroyed does not try to stop again.
        recording = false;

        try {
            // An exception from stop, as when it comes right after start, still lets reset and
            // release free the recorder.
            recorder.stop();
        } catch (Exception ignored) {
        } finally {
            recorder.reset();
            recorder.release();
        }

        if (camera != null) {
            // Takes the camera back from the recorder, reversing the unlock in setupRecorder.
            camera.lock();
        }

        cancelTimer();
        recordingWrap.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);

        // When leaving through back, the send and retake buttons stay hidden.
        if (!backPressed) {
            retakeButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void resizePreview(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayHeight = metrics.heightPixels;
        int displayWidth = metrics.widthPixels;

        // Example: a 1280x720 preview gives coef 1.777…; on a 1080x1920 portrait display the width
        // becomes 1920/1.777… = 1080. In landscape the full display size is kept.
        float coef = (float) width / height;

        if (displayHeight > displayWidth) {
            displayWidth = (int) (displayHeight / coef);
        }

        cameraPreview.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // previewStarted makes only the first size change after creation or resume open the camera
        // and start recording.
        if (!previewStarted) {
            try {
                openCamera();
                startCameraPreview(width, height);
                startRecording();
                previewStarted = true;
            } catch (Exception e) {
                // Any failure while opening the camera, starting the preview or recording closes
                // the screen with a toast.
                finish();
                Toast.makeText(this, "Failed to use camera. Please, try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // The recorder is stopped only if it is still running, so a second stop is not
            // attempted.
            if (recording) {
                recorder.stop();
                recording = false;
            }

            camera.release();
            camera = null;
            recorder.release();
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen ends an active recording so the recorder and camera are not held in
        // the background.
        if (recording) {
            stopRecording();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so that the next surfaceChanged reopens the camera, which surfaceDestroyed
        // released.
        if (previewStarted) {
            previewStarted = false;
        }
    }
}
