/*
 * Shows one sticker with its image and sound next to a text field, and sends the text with the
 * sticker as a free message. The sticker key and the recipient address are read from static fields
 * of StickersActivity, not from the fragment's arguments. On a successful send, the server's id is
 * stored on the message. The message is then inserted through the view model and its text
 * remembered for that sticker. Finally ChatActivity opens for the address and the sticker screen
 * finishes. When a free message can't be sent, the click opens the unlock screen, an invite dialog
 * or a no-internet dialog, tested in that order.
 */
package sk.talberel.messenger.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.activities.UnlockFeaturesActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.models.Sticker;

public class StickerMessageFragment extends Fragment {
    /**
     * Request code used when opening UnlockFeaturesActivity for a result.
     */
    private static final int UNLOCK_REQUEST_CODE = 1;

    private StickersActivity activity;
    private MessageViewModel messageViewModel;
    private ImageView sendMessage;

    public static StickerMessageFragment newInstance(String stickerKey, String address) {
        return new StickerMessageFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws a ClassCastException if the host is not a StickersActivity.
        activity = (StickersActivity) getActivity();
        // Scoped to this fragment, so the view model lives as long as the fragment does.
        messageViewModel = ViewModelProviders.of(this).get(MessageViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sticker_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // StickersActivity.stickerKey and address must be set before this view is created.
        final Sticker sticker = Sticker.getStickerByKey(StickersActivity.stickerKey);
        final String address = StickersActivity.address;

        ImageView image = (ImageView) view.findViewById(R.id.image);
        // One MediaPlayer serves both the image tap and the sound button.
        final MediaPlayer mp = sticker.getSoundFile();
        sendMessage = (ImageView) view.findViewById(R.id.send_message);
        final EditText message = (EditText) view.findViewById(R.id.message);

        image.setImageBitmap(sticker.getImageFile());

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp.start();
            }
        });

        view.findViewById(R.id.sound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp.start();
            }
        });

        Helper.showSoftKeyboard(activity);

        // Text saved earlier for this sticker prefills the field, and the button turns blue
        // because text is present.
        String text = Helper.getStickerMessage(sticker.getKey());
        if (!TextUtils.isEmpty(text)) {
            message.setText(text);
            sendMessage.setBackground(activity.getResources().getDrawable(R.drawable.circle_blue));
        }

        message.requestFocus();
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blue for any text and grey for an empty field, the same rule as the prefill
                // above.
                if (s.length() > 0) {
                    sendMessage.setBackground(activity.getResources().getDrawable(R.drawable.circle_blue));
                } else {
                    sendMessage.setBackground(activity.getResources().getDrawable(R.drawable.circle_grey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message_text = message.getText().toString();

                // An empty field returns at once, without even hiding the keyboard.
                if (TextUtils.isEmpty(message_text)) return;
                
                if (activity.canSendFreeMessage) {
                    // The message id is set later from the server response.
                    final ChatMessage chatMessage = new ChatMessage(0, 0, 0, address, message_text, System.currentTimeMillis(), ChatMessage.TYPE_SENT, 1);
                    chatMessage.setStickerBody(sticker.getKey());

                    // Only the success callback is handled here.
                    Helper.sendFreeMessage(chatMessage, new ApiResponseHandler() {
                        @Override
                        public void requestSuccess(String apiUrl, String result, JSONObject response) {
                            try {
                                // nastav sprave id, z requestu, kedze je poslna na server
                                int id = response.getInt("id");
                                // The server id is set before the insert so the stored row carries
                                // it.
                                chatMessage.setMessageId(id);
                                // ak sa vykona request ok, ulozi do databazy
                                messageViewModel.insert(new ArrayList<>(Collections.singletonList(chatMessage)));

                                // skry klavesnicu
                                Helper.hideSoftKeyboard(activity);
                                // uloz spravu pre konkretny sticker
                                Helper.setStickerMessage(sticker.getKey(), chatMessage.getCleanBody());
                                // go to chat
                                Intent intent = new Intent(activity, ChatActivity.class);
                                // CLEAR_TOP reuses a ChatActivity already in the task and removes
                                // the activities above it, instead of stacking a new one; the
                                // address extra selects the conversation.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("address", address);
                                startActivity(intent);
                                // Finishing here keeps the back button from returning to the
                                // sticker screen.
                                activity.finish();

                            } catch (JSONException e) {
                            }
                        }
                    });
                } else if (!AppPreferences.getInstance().getBoolean("device_paired")) {
                    // Pairing is checked before registration and network. If free messages are off
                    // and none of these three conditions holds, the click only hides the keyboard.
                    startActivityForResult(new Intent(activity, UnlockFeaturesActivity.class), UNLOCK_REQUEST_CODE);
                } else if (!activity.contactIsRegistered) {
                    activity.dialog = new CustomDialog(activity, true, CustomDialog.TYPE_INVITE);
                    activity.dialog.show();
                } else if (!ApiClient.isNetworkAvailable()) {
                    activity.dialog = new CustomDialog(activity, true, CustomDialog.TYPE_NO_INTERNET);
                    activity.dialog.show();
                }
                // Runs after whichever branch was taken, including right after sendFreeMessage
                // returns.
                Helper.hideSoftKeyboard(activity);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Colors the button by the activity's canSendFreeMessage flag rather than by text length;
     * sendMessage is set only once the view exists.
     */
    public void changeSendMessageBtn() {
        if (activity.canSendFreeMessage) sendMessage.setBackground(activity.getResources().getDrawable(R.drawable.circle_blue));
        else sendMessage.setBackground(activity.getResources().getDrawable(R.drawable.circle_grey));
    }
}
