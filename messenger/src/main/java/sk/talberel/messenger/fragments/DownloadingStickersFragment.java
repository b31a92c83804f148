/*
 * Shows a three-ball loading animation while the sticker set is fetched and saved. The
 * "get-stickers" API call returns a JSON array, which is parsed into Sticker objects and handed to
 * a background task. For each sticker, the task downloads the image and the sound into the app's
 * external files folders, replacing the files of any earlier version. On the UI thread it then
 * saves the raw array in preferences, creates notification groups and channels from it, and tells
 * the listener to show "fragment_download_complete" once at least 2500 ms have passed since the
 * request began. If the response has no stickers, fails to parse or yields an empty list, no task
 * starts and the loading screen stays.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;
import sk.talberel.messenger.models.Sticker;

public class DownloadingStickersFragment extends Fragment {

    /**
     * Read from getActivity in onCreate and used for the package name when ball ids are looked up.
     */
    private StickersActivity activity;
    /**
     * Passed to the background task, which uses it to switch to the completion fragment.
     */
    private OnFragmentInteractionListener listener;

    public DownloadingStickersFragment() {}

    public static DownloadingStickersFragment newInstance() {
        return new DownloadingStickersFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (StickersActivity) getActivity();
        if (activity != null) {
            listener = activity.getListener();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloading_stickers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The three balls have ids loading_ball_0 to loading_ball_2, looked up by name at runtime,
        // so the layout must define exactly those ids.
        for (int j = 0; j < 3; j++) {
            final int i = j;
            final ImageView ball = view.findViewById(
                    getResources().getIdentifier("loading_ball_" + i, "id", activity.getPackageName())
            );
            // Each ball shrinks from full size to 65% about its own centre over 600 ms, then grows
            // back, repeating without end.
            final Animation animation = new ScaleAnimation(1f, 0.65f, 1f, 0.65f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(600);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ball.startAnimation(animation);
                }
            }, i * 300);
        }

        // Taken before the request so that the measured loading time covers both the network call
        // and the file downloads.
        final Long startTime = System.currentTimeMillis();
        ApiClient.post("get-stickers", new JSONObject(), new ApiResponseHandler() {
            @Override
            public void requestSuccess(String status, String message, JSONObject data) {
                // A response without a stickers key is ignored, and the animation keeps running.
                if (data.has("stickers")) {
                    try {
                        JSONArray stickersArr = data.getJSONArray("stickers");
                        ArrayList<Sticker> stickers = Sticker.parseArray(stickersArr);
                        if (stickers.size() > 0) {
                            // The parsed list drives the downloads, and the untouched JSON array
                            // is kept so it can be stored as is once the downloads finish.
                            new DownloadStickersAsyncTask(stickersArr, listener, startTime).execute(stickers);
                        }
                    } catch (JSONException e) {
                        // do nothing
                    }
                }
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment. It works only with the application context
     * from AndroidApp and the listener passed in.
     */
    static class DownloadStickersAsyncTask extends AsyncTask<ArrayList<Sticker>, Void, Void> {
        private JSONArray stickersArr;
        private OnFragmentInteractionListener listener;
        private Long startTime;
        /**
         * The shortest time, in milliseconds, that the loading screen stays up before the
         * completion fragment is shown.
         */
        private int minDelay = 2500;

        DownloadStickersAsyncTask(JSONArray stickersArr, OnFragmentInteractionListener listener, Long startTime) {
            this.stickersArr = stickersArr;
            this.listener = listener;
            this.startTime = startTime;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<Sticker>... stickers) {
            Context context = AndroidApp.getContext();
            // Only the first varargs argument is read, which matches the single list passed to
            // execute.
            for (Sticker sticker : stickers[0]) {
                // An IOException abandons the rest of that sticker's work (a failed image also
                // skips its sound) and moves on to the next sticker.
                try {
                    // The earlier record with the same key supplies the file names of the previous
                    // version, so those files can be removed.
                    Sticker existingSticker = Sticker.getStickerByKey(sticker.getKey());

                    // save sticker image
                    saveStickerImage(context, sticker, existingSticker);

                    // save sticker sound
                    saveStickerSound(context, sticker, existingSticker);

                } catch (IOException e) {
                    // do nothing
                }
            }

            return null;
        }

        /**
         * Downloads the image, decodes it to a bitmap and writes it as PNG under the Pictures
         * folder of the app's external files, named by sticker.getImage(). A response other than
         * 200 returns without writing anything.
         */
        private void saveStickerImage(Context context, Sticker sticker, Sticker existingSticker) throws IOException {
            URL url = new URL(sticker.getImageUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return;
            }

            InputStream inputStream = connection.getInputStream();
            // The whole image is decoded before the stream is closed, so the bitmap no longer
            // depends on the connection.
            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
            inputStream.close();
            connection.disconnect();

            File imageFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), sticker.getImage());
            // A file already under the new name means this version is saved. The download is then
            // dropped and nothing is deleted.
            if (!imageFile.exists()) {
                if (!TextUtils.isEmpty(existingSticker.getImage())) {
                    File existingFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), existingSticker.getImage());
                    if (existingFile.exists()) {
                        existingFile.delete();
                    }
                }
                OutputStream outputStream = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            }
        }

        /**
         * Copies the sound file byte for byte, in 4096-byte chunks, into the Notifications folder
         * under sticker.getSound(). The old file is replaced by the same rules as the image.
         * getResponseCode opens the connection by itself, so no explicit connect call is needed
         * here.
         */
        private void saveStickerSound(Context context, Sticker sticker, Sticker existingSticker) throws IOException {
            URL url = new URL(sticker.getSoundUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return;
            }

            InputStream inputStream = connection.getInputStream();

            int BUFFER_SIZE = 4096;

            File soundFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), sticker.getSound());
            if (!soundFile.exists()) {
                if (!TextUtils.isEmpty(existingSticker.getSound())) {
                    File existingFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), existingSticker.getSound());
                    if (existingFile.exists()) {
                        existingFile.delete();
                    }
                }
                OutputStream outputStream = new FileOutputStream(soundFile);
                int bytesRead;
                byte[] buffer = new byte[BUFFER_SIZE];
                // read returns -1 at the end of the stream, which ends the loop.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
                outputStream.close();
            }
            // Reached both after copying and when the file already existed, so the stream and
            // connection are released on both paths.
            inputStream.close();
            connection.disconnect();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AppPreferences.getInstance().setJSONArray("stickers", stickersArr);
            NotificationUtils.createGroupsAndChannels(stickersArr);

            // Example: with the request started at time T and this line reached at T+1000,
            // loadingTime is 1000 and delay is 2500 - 1000 = 1500 ms. After 4000 ms, delay is
            // -1500, and Math.max clamps it to 0.
            int loadingTime = Math.abs(Long.valueOf(System.currentTimeMillis()).intValue() - startTime.intValue());
            int delay = (minDelay - loadingTime);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.changeFragment("fragment_download_complete");
                }
            }, Math.max(0, delay));
        }
    }
}
