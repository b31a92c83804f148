/*
 * Offers the sticker download and reacts to the user's choice. The picture shown depends on
 * whether a sticker list is already saved in preferences: a non-empty list shows the new-stickers
 * art, otherwise the first-download art. Tapping download locks the button, asks the host
 * StickersActivity to load a rewarded video and logs an analytics event. The not-now link hands
 * control to the host's back handling.
 */
package sk.talberel.messenger.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;

public class DownloadStickersFragment extends Fragment {

    /**
     * Taken from getActivity in onCreate and used by Glide, the click handlers and the resource
     * lookups.
     */
    private StickersActivity activity;
    /**
     * Provided by the host. When it is null, the download button does nothing.
     */
    private OnFragmentInteractionListener listener;

    private FirebaseAnalytics firebaseAnalytics;

    public DownloadStickersFragment() {}

    public static DownloadStickersFragment newInstance() {
        return new DownloadStickersFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host that is not a StickersActivity throws ClassCastException here.
        activity = (StickersActivity) getActivity();
        if (activity != null) {
            listener = activity.getListener();

            // firebase analytics
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_stickers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView image = view.findViewById(R.id.image);

        // Starts as an empty array so that a JSONException leaves length 0, and the first-download
        // image is chosen.
        JSONArray stickersArr = new JSONArray();
        try {
            stickersArr = AppPreferences.getInstance().getJSONArray("stickers");
        } catch (JSONException e) {
            // do nothing
        }
        // Example: a saved array with 3 entries gives download_new_stickers, while an empty or
        // unreadable one gives download_stickers.
        int drawId = (stickersArr.length() > 0) ? R.drawable.download_new_stickers : R.drawable.download_stickers;

        Glide.with(activity)
                .load(activity.getResources().getDrawable(drawId))
                .apply(RequestOptions.fitCenterTransform())
                .into(image);

        final Button download = view.findViewById(R.id.download_button);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the tap is ignored and the button stays enabled.
                if (listener != null) {
                    // Disabling the button stops repeated taps from asking for the video again
                    // while it is loading. Nothing here enables it again.
                    download.setEnabled(false);
                    download.setText(R.string.loading);

                    activity.loadRewardedVideo();

                    // firebase analytics
                    firebaseAnalytics.logEvent("download_stickers", new Bundle());
                }
            }
        });

        view.findViewById(R.id.not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving is delegated to the host's back handling, so its normal back behaviour
                // decides where the user goes.
                activity.onBackPressed();
            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
