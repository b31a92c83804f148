/*
 * Robolectric tests start settings, web and recording screens and check what they keep, show and
 * return, plus the lambda providers used to create a screen's view model, the language choice of a
 * custom menu item and the attachment view model. Preferences are set before a screen is built so
 * that its setup reads them. Recording is timed by idling the main looper just before and just
 * after the limit, with cameras and camcorder profiles registered on Robolectric's shadows first.
 * Attachment reads arrive in callbacks or LiveData and are polled with until.
 */
package sk.talberel.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Reflection;
import sk.talberel.messenger.activities.CookiesSettingsActivity;
import sk.talberel.messenger.activities.CreationExtrasProvider;
import sk.talberel.messenger.activities.GamezopWebviewActivity;
import sk.talberel.messenger.activities.MediaMessageActivity;
import sk.talberel.messenger.activities.ViewModelFactoryProvider;
import sk.talberel.messenger.activities.ViewModelStoreProvider;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.AttachmentViewModel;
import sk.talberel.messenger.models.CustomMenuItem;
import sk.talberel.messenger.room.AttachmentEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.until;

/** Other versions 1 (issue 9): the base of the AndroidX screens, its helpers and the simple screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersions1Test {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void baseAppliesTheAppLanguageAndTheScreenTitle() {
        // Set before the activity is built, so the locale applied during setup is Slovak.
        AppPreferences.getInstance().setString("language", "sk");
        CookiesSettingsActivity activity = Robolectric.buildActivity(CookiesSettingsActivity.class).setup().get();
        assertEquals("sk", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Cookies settings", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void cookieConsentsAreKeptAndShownOnTheNextStart() {
        CookiesSettingsActivity activity = Robolectric.buildActivity(CookiesSettingsActivity.class).setup().get();
        activity.findViewById(R.id.marketing_cookies).performClick();   // marketing turns analytical on
        assertTrue(AppPreferences.getInstance().getBoolean("analytical_cookies_enabled"));
        activity.findViewById(R.id.analytical_cookies).performClick();  // analytical off turns marketing off
        assertFalse(AppPreferences.getInstance().getBoolean("analytical_cookies_enabled"));
        assertFalse(AppPreferences.getInstance().getBoolean("marketing_cookies_enabled"));
        // Marketing on again turns both switches on, which is what a new screen must show.
        activity.findViewById(R.id.marketing_cookies).performClick();

        // A new activity reads both switches back from the preferences.
        CookiesSettingsActivity again = Robolectric.buildActivity(CookiesSettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.analytical_cookies)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.marketing_cookies)).isChecked());
    }

    @Test
    public void lambdaHelpersGiveTheScreensViewModel() {
        CookiesSettingsActivity activity = Robolectric.buildActivity(CookiesSettingsActivity.class).setup().get();
        // A ViewModelLazy fed by the three provider classes must hand back the same instance that
        // a ViewModelProvider on the activity gives, which holds only if they use the activity's
        // store and factory.
        ViewModelLazy<AttachmentViewModel> lazy = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(AttachmentViewModel.class),
                new ViewModelStoreProvider(activity), new ViewModelFactoryProvider(activity), new CreationExtrasProvider(null, activity));
        assertSame(new ViewModelProvider(activity).get(AttachmentViewModel.class), lazy.getValue());
    }

    @Test
    public void customMenuItemTakesTheDeviceLanguageElseTheFallback() {
        // Each language entry is a JSON string that holds an escaped JSON object with text and
        // url.
        String sk = "\"sk\":\"{\\\"text\\\":\\\"Ahoj\\\",\\\"url\\\":\\\"u\\\"}\"";
        String en = "\"en\":\"{\\\"text\\\":\\\"Hello\\\",\\\"url\\\":\\\"u\\\"}\"";
        // With both entries present, the English one is taken, since Robolectric's default locale
        // is English.
        assertEquals("Hello", CustomMenuItem.Companion.parse("{\"fallback_language\":\"sk\"," + sk + "," + en + "}").getText());
        // Without an English entry, the fallback language, sk, gives "Ahoj".
        assertEquals("Ahoj", CustomMenuItem.Companion.parse("{\"fallback_language\":\"sk\"," + sk + "}").getText());
    }

    @Test
    public void gamezopWebviewLoadsTheGameUrl() {
        Intent intent = new Intent(app, GamezopWebviewActivity.class).putExtra("game_url", "https://www.gamezop.com/g/1");
        GamezopWebviewActivity activity = Robolectric.buildActivity(GamezopWebviewActivity.class, intent).setup().get();
        // The WebView is the first child of the content view; it must have loaded the game_url
        // extra.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.gamezop.com/g/1", shadowOf(web).getLastLoadedUrl());
    }

    private MediaMessageActivity record(int mediaType, int limitSeconds) {
        Intent intent = new Intent(app, MediaMessageActivity.class).putExtra("media_type", mediaType);
        MediaMessageActivity activity = Robolectric.buildActivity(MediaMessageActivity.class, intent).setup().get();
        // Media type 1 is video: each preview callback gets surfaceChanged at 720x1280, so the
        // camera starts as if the surface had appeared.
        if (mediaType == 1) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceChanged(holder, 0, 720, 1280);
        }
        // With limit 15, the send button is still gone at 14 s and visible at 16 s, so recording
        // stops at its limit.
        ShadowLooper.idleMainLooper(limitSeconds - 1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.send_btn).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_btn).getVisibility());
        // Sending finishes with RESULT_OK and echoes the media type in the result intent.
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(mediaType, shadowOf(activity).getResultIntent().getIntExtra("media_type", -1));
        return activity;
    }

    @Test
    public void mediaMessageRecordsUpToItsLimitAndReturnsTheFile() {
        // Camera 0 faces back, camera 1 faces front, and only camera 1 gets a profile; the video
        // must open camera 1.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // A low-quality profile, 15 s long, with 640x480 frames.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(15, CamcorderProfile.QUALITY_LOW, 2, 2, 500000, 30, 640, 480, 3, 96000, 44100, 1));

        // Video with a 15 s limit returns an .mp4 file; voice with a 30 s limit returns a .3gp
        // file.
        MediaMessageActivity video = record(1, 15);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(video).getResultIntent().getStringExtra("output_file").endsWith(".mp4"));
        MediaMessageActivity voice = record(0, 30);
        assertTrue(shadowOf(voice).getResultIntent().getStringExtra("output_file").endsWith(".3gp"));
    }

    // a device with one back camera, a subscriber's 30 s video: that camera's profile, an upright
    // hint, and the recorder itself allows the whole 30 s
    @Test
    public void videoOfTheOnlyBackCameraRecordsTheSubscribersLimit() {
        // Only a back camera exists, so camera 0 must be opened and its profile used.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(15, CamcorderProfile.QUALITY_LOW, 2, 2, 500000, 30, 640, 480, 3, 96000, 44100, 1));
        // An active subscription raises the video limit to 30 s.
        AppPreferences.getInstance().setBoolean("subscription_active", true);

        MediaMessageActivity video = record(1, 30);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The recorder's own maximum duration is 30000 ms, 30 s, read from the activity's private
        // field "recorder".
        assertEquals(30000, shadowOf((MediaRecorder) ReflectionHelpers.getField(video, "recorder")).getMaxDuration());
    }

    @Test
    public void attachmentsOfAMessageAreStoredAndRead() throws Exception {
        AttachmentViewModel model = new AttachmentViewModel(app);
        // Two attachments belong to message 7 and one to message 8.
        model.insert(new ArrayList<>(Arrays.asList(new Attachment(7, "a.jpg", "/f/"), new Attachment(7, "b.vcf", "/f/"), new Attachment(8, "c.jpg", "/f/"))));
        List<List<AttachmentEntity>> read = new ArrayList<>();
        // The result arrives in a callback, so the list is polled until one result is in.
        model.getAttachmentsByMessageId(7, read::add);
        until(() -> read.size() == 1);
        assertEquals("a.jpg", read.get(0).get(0).getFileName());
        assertEquals(2, read.get(0).size());

        androidx.lifecycle.LiveData<List<AttachmentEntity>> live = model.getAttachmentsByMessageIds(new ArrayList<>(Arrays.asList(8)));
        androidx.lifecycle.Observer<List<AttachmentEntity>> observer = read::add;
        // Observed forever because the test has no lifecycle owner; the observer is removed once
        // the result is in.
        live.observeForever(observer);
        until(() -> read.size() == 2);
        assertEquals("c.jpg", read.get(1).get(0).getFileName());
        live.removeObserver(observer);

        // After deleting message 7's attachments, the same read gives an empty list.
        model.delete(7);
        model.getAttachmentsByMessageId(7, read::add);
        until(() -> read.size() == 3);
        assertTrue(read.get(2).isEmpty());
    }
}
