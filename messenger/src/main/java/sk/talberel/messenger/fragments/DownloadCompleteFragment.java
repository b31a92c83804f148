/*
 * Shows the download-complete screen for two seconds, then records in preferences that stickers
 * have been downloaded and moves on. If StickersActivity.address is empty, the host activity is
 * recreated. Otherwise a ChatActivity is opened for that address and the sticker screen is
 * finished.
 */
package sk.talberel.messenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.helpers.AppPreferences;

public class DownloadCompleteFragment extends Fragment {

    public DownloadCompleteFragment() {
    }

    public static DownloadCompleteFragment newInstance() {
        return new DownloadCompleteFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_complete, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler is created while the view is being set up on the main thread, so the delayed
        // runnable also runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached during the 2000 ms wait. In that case nothing
                // happens, and the downloaded flag is not written either.
                if (getActivity() != null) {
                    AppPreferences.getInstance().setBoolean("stickers_downloaded", true);

                    if (TextUtils.isEmpty(StickersActivity.address)) {
                        // Recreating runs the host's creation again, this time with the flag
                        // already stored.
                        getActivity().recreate();
                    } else {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("address", StickersActivity.address);
                        startActivity(intent);
                        // Finishing the sticker activity takes it off the back stack, so pressing
                        // back in the chat does not return to this screen.
                        getActivity().finish();
                    }
                }
            }
        }, 2000);
    }
}
