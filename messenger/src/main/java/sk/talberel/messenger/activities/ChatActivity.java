/*
 * Shows the conversation for one address passed in the intent, and sends messages in one of two
 * ways. A free message goes through the app's server when the address is registered and SMS mode
 * is off. Otherwise a real SMS is sent, but only when this app is the default SMS app.
 * canSendFreeMessage comes from a server check that reruns on each network status change, and the
 * send button's colour and label follow these flags. Messages are listed once READ_SMS permission
 * is granted in onStart: from the local database when this is the default SMS app, otherwise
 * parsed from the system SMS store. Mute state lives in the contact record when a saved contact
 * exists, and otherwise in a JSON list kept in preferences.
 */
package sk.talberel.messenger.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.ChatAdapter;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.MessageParser;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.services.NetworkBroadcastReceiver;

/**
 * Handles the callbacks of its own invite and no-internet dialogs, and the network receiver
 * callback that triggers the registration check.
 */
public class ChatActivity extends AppCompatActivity implements CustomDialog.CustomDialogInterface,
        NetworkBroadcastReceiver.NetworkReceiverInterface {

    /**
     * Static, so other code can tell whether a chat is on screen and for which address. isActive
     * is true only between onStart and onStop; address keeps the last opened chat's address and is
     * not reset.
     */
    public static boolean isActive = false;
    public static String address = "";
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ChatAdapter chatAdapter;
    /**
     * Loaded from the muted_addresses preference in onCreate and written back whole after every
     * mute toggle in the menu.
     */
    private ArrayList<String> mutedAddresses = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private EditText messageInput;
    private LinearLayout sendMessageButton;
    private TextView sendMessageText;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private ContactViewModel contactViewModel;
    private MessageViewModel messageViewModel;
    private Chat chat;
    private Contact contact;
    private CustomDialog inviteDialog;
    private CustomDialog noInternetDialog;
    private String messageText = "";
    private String selectedSticker;
    /**
     * User toggle from the menu that forces SMS even when a free message would be possible.
     */
    private boolean sendSms = false;
    /**
     * False until the server answers the registration check, so the button starts in its SMS
     * state.
     */
    private boolean canSendFreeMessage = false;
    private boolean isDefaultSmsApp = false;
    /**
     * When true, Back returns to the verification flow instead of the previous screen.
     */
    private boolean fragmentEnterCode = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        chat = new Chat();
        contact = new Contact();

        // If reading the preference throws, the list stays empty or partly filled instead of
        // stopping the screen.
        try {
            JSONArray array = AppPreferences.getInstance().getJSONArray("muted_addresses");
            for (int i = 0; i < array.length(); i++) {
                mutedAddresses.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }

        chat.setAddress(getIntent().getStringExtra("address"));
        sendSms = getIntent().getBooleanExtra("send_sms", false);
        fragmentEnterCode = getIntent().getBooleanExtra("fragment_enter_code", false);

        address = chat.getAddress();

        toolbar = findViewById(R.id.toolbar);
        // Uses the contact name as the title when it is known, otherwise the raw address.
        if (chat.getContactInfo().getName().isEmpty()) {
            toolbar.setTitle(chat.getAddress());
        } else {
            toolbar.setTitle(chat.getContactInfo().getName());
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        contactViewModel = ViewModelProviders.of(ChatActivity.this).get(ContactViewModel.class);
        messageViewModel = ViewModelProviders.of(ChatActivity.this).get(MessageViewModel.class);
        // chatAdapter is assigned further down; this works because LiveData only delivers to an
        // observer once its owner is started. A null entity means there is no saved contact, so
        // contact keeps its null id and the mute logic falls back to the preference list.
        contactViewModel.getContactByAddress(address).observe(this, new Observer<ContactEntity>() {
            @Override
            public void onChanged(@Nullable ContactEntity contactEntity) {
                if (contactEntity == null) {
                    return;
                }

                contact = new Contact(contactEntity.getId(), contactEntity.getName(), Uri.parse(contactEntity.getPhotoUri()),
                        contactEntity.getPhoneNumber(), contactEntity.getInviteSent(), contactEntity.getIsRegistered(),
                        contactEntity.getIsMuted());
                // The saved contact's mute flag replaces the value taken from the preference list.
                chatAdapter.setMuted(contact.isMuted());
                chatAdapter.notifyDataSetChanged();
            }
        });

        // Being the default SMS app decides both the send path and where the message list comes
        // from.
        isDefaultSmsApp = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));

        sendMessageButton = findViewById(R.id.send_message);
        sendMessageText = findViewById(R.id.send_message_text);

        chatAdapter = new ChatAdapter(this, chat);
        chatAdapter.setMessageViewModel(messageViewModel);
        // Initial mute state from preferences; the contact observer may override it once a saved
        // contact loads.
        if (mutedAddresses.contains(chat.getAddress())) {
            chatAdapter.setMuted(true);
        }

        linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout draws adapter position 0 at the bottom of the list.
        linearLayoutManager.setReverseLayout(true);
        recyclerView = findViewById(R.id.recycler_chat_messages);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(chatAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the bottom edge moves up, for example because the keyboard opens, the list
                // scrolls back to position 0 at the bottom. Posting the scroll waits until the
                // current layout pass has finished.
                if (bottom < oldBottom) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(0);
                        }
                    });
                }
            }
        });

        messageInput = findViewById(R.id.message);
        findViewById(R.id.send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the field, although the text watcher below already keeps messageText
                // current.
                messageText = messageInput.getText().toString();
                sendMessage();
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Keeps messageText in step on every keystroke so the button colour and label
                // update as the field fills or empties.
                messageText = charSequence.toString();
                changeSendMessageBtn();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        findViewById(R.id.emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells StickersActivity it came from a chat, and passes the registration status
                // and address it needs.
                StickersActivity.fromChatActivity = true;
                Intent intent = new Intent(ChatActivity.this, StickersActivity.class);
                intent.putExtra("contact_is_registered", contact.isRegistered());
                intent.putExtra("address", chat.getAddress());
                startActivity(intent);
            }
        });

        // A sticker picked in StickersActivity comes back through this extra; here it only opens
        // the invite dialog.
        selectedSticker = getIntent().getStringExtra("selected_sticker");
        if (selectedSticker != null) {
            inviteDialog = new CustomDialog(ChatActivity.this, true, CustomDialog.TYPE_INVITE);
            inviteDialog.show();
        }
    }

    /**
     * The server's answer sets canSendFreeMessage and repaints the button. Runs on every network
     * change and from the retry button of the no-internet dialog.
     */
    private void checkIsUserRegistered() {
        ApiClient.isUserRegistered(chat.getAddress(), new ApiClient.ApiClientListener() {
            @Override
            public void onComplete(boolean isRegistered) {
                canSendFreeMessage = isRegistered;
                changeSendMessageBtn();
            }
        });
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            // As the default SMS app, messages come as LiveData from the local database, and the
            // address is marked read both there and through Helper. Otherwise MessageParser reads
            // the system SMS store for this address and fills the list.
            if (isDefaultSmsApp) {
                messageViewModel = ViewModelProviders.of(ChatActivity.this).get(MessageViewModel.class);
                messageViewModel.markAsRead(chat.getAddress());
                Helper.markAsRead(chat.getAddress());

                messageViewModel.getMessagesByAddress(chat.getAddress()).observe(ChatActivity.this, new Observer<List<MessageEntity>>() {
                    @Override
                    public void onChanged(@Nullable List<MessageEntity> messageEntities) {
                        if (messageEntities == null) {
                            return;
                        }

                        // Each entity is copied into a ChatMessage in the order received, and the
                        // adapter's list is replaced as a whole.
                        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
                        for (MessageEntity messageEntity : messageEntities) {
                            chatMessages.add(new ChatMessage(messageEntity.getId(), messageEntity.getMessageId(), messageEntity.getSmsId(),
                                    messageEntity.getAddress(), messageEntity.getBody(), messageEntity.getDate(),
                                    messageEntity.getType(), messageEntity.getIsRead()));
                        }
                        chatAdapter.setMessages(chatMessages);
                        chatAdapter.notifyDataSetChanged();
                    }
                });
                chatAdapter.setMessageViewModel(messageViewModel);
            } else {
                MessageParser.getSmsByAddress(ChatActivity.this, address, new MessageParser.SmsByAddressListener() {
                    @Override
                    public void onComplete(ArrayList<ChatMessage> chatMessages) {
                        chatAdapter.setMessages(chatMessages);
                        chatAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
            new AlertDialog.Builder(ChatActivity.this)
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.read_sms_permission)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            token.continuePermissionRequest();
                        }
                    }).show();
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
        }
    };

    /**
     * Empty text does nothing. Forced SMS without default-SMS status shows a hint and stops.
     * Otherwise the free path wins when it is available, then SMS if this is the default app. If
     * neither applies, nothing is sent but the field is still cleared.
     */
    private void sendMessage() {
        if (TextUtils.isEmpty(messageText)) {
            return;
        }

        if (sendSms && !isDefaultSmsApp) {
            Toast.makeText(this, getText(R.string.set_as_default), Toast.LENGTH_LONG).show();
            return;
        }

        // Outgoing message with zero ids, filled in later, and the current time. The last two
        // arguments, TYPE_SENT and 1, go to the type and read positions, in the same order the
        // database rows are converted with above.
        final ChatMessage chatMessage = new ChatMessage(0, 0, 0, chat.getAddress(), messageText,
                System.currentTimeMillis(), ChatMessage.TYPE_SENT, 1);

        if (canSendFreeMessage && !sendSms) {
            Helper.sendFreeMessage(chatMessage, new ApiResponseHandler() {
                @Override
                public void requestSuccess(String tag, String message, JSONObject response) {
                    try {
                        // The message is saved locally only after the server returns its id; if
                        // the response has no id, it is not saved.
                        int id = response.getInt("id");
                        chatMessage.setMessageId(id);
                        messageViewModel.insert(new ArrayList<>(Collections.singletonList(chatMessage)));
                    } catch (JSONException ignored) {

                    }
                }
            });

        } else if (isDefaultSmsApp) {
            // The returned SMS id links the local row to the system SMS record.
            int smsId = Helper.sendSmsFromMessage(chatMessage);
            chatMessage.setSmsId(smsId);
            messageViewModel.insert(new ArrayList<>(Collections.singletonList(chatMessage)));
        }

        messageInput.setText("");
    }

    /**
     * Blue with "free" when a free message can be sent and there is text. Green with "sms" when
     * this is the default SMS app and there is text. Otherwise grey, labelled "free" if the free
     * path would apply. For example, a registered address with SMS mode off and an empty field
     * gives grey "free".
     */
    private void changeSendMessageBtn() {
        int bgDrawableId;
        int textId;

        if (canSendFreeMessage && !sendSms && messageText.length() > 0) {
            bgDrawableId = R.drawable.circle_blue;
            textId = R.string.free;
        } else if (isDefaultSmsApp && !(messageText.length() == 0)) {
            bgDrawableId = R.drawable.circle_green;
            textId = R.string.sms;
        } else {
            bgDrawableId = R.drawable.circle_grey;
            textId = R.string.sms;
            if (!sendSms && canSendFreeMessage) {
                textId = R.string.free;
            }
        }

        sendMessageButton.setBackground(getResources().getDrawable(bgDrawableId));
        sendMessageText.setText(getText(textId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_contact_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem sendSmsItem = menu.findItem(R.id.send_sms);
        // The menu item offers the opposite of the current mode.
        if (canSendFreeMessage && !sendSms) {
            sendSmsItem.setTitle(R.string.send_sms);
        } else {
            sendSmsItem.setTitle(R.string.send_free_message);
        }

        // A saved contact (non-null id) carries its own mute flag; unknown addresses use the
        // preference list.
        if (contact.getId() != null) {
            if (contact.isMuted()) {
                menu.findItem(R.id.mute).setTitle(R.string.unmute_notifications);
            } else {
                menu.findItem(R.id.mute).setTitle(R.string.mute_notifications);
            }
        } else {
            if (mutedAddresses.contains(chat.getAddress())) {
                menu.findItem(R.id.mute).setTitle(R.string.unmute_notifications);
            } else {
                menu.findItem(R.id.mute).setTitle(R.string.mute_notifications);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.send_sms:
                // Switching modes is only allowed when the free path is available. Otherwise a
                // registered contact gets the no-internet dialog and an unregistered one
                // the invite dialog.
                if (canSendFreeMessage) {
                    sendSms = !sendSms;
                    changeSendMessageBtn();
                } else {
                    if (contact.isRegistered()) {
                        noInternetDialog = new CustomDialog(this, true, CustomDialog.TYPE_NO_INTERNET);
                        noInternetDialog.show();
                    } else {
                        inviteDialog = new CustomDialog(this, true, CustomDialog.TYPE_INVITE);
                        inviteDialog.show();
                    }
                }
                break;
            case R.id.mute:
                // Without a saved contact, the preference list alone holds the mute state.
                if (contact.getId() == null) {
                    if (mutedAddresses.contains(chat.getAddress())) {
                        mutedAddresses.remove(chat.getAddress());
                        chatAdapter.setMuted(false);
                    } else {
                        mutedAddresses.add(chat.getAddress());
                        chatAdapter.setMuted(true);
                    }
                    chatAdapter.notifyDataSetChanged();
                } else {
                    if (contact.isMuted()) {
                        // With a saved contact, the list is kept in step by phone number, then the
                        // flag is flipped and the contact saved through the view model.
                        mutedAddresses.remove(contact.getPhoneNumber());
                    } else {
                        mutedAddresses.add(contact.getPhoneNumber());
                    }

                    contact.setIsMuted(contact.isMuted() ? 0 : 1);
                    chatAdapter.setMuted(contact.isMuted());
                    contactViewModel.insert(new ArrayList<>(Collections.singletonList(contact)));
                }

                // The whole list is rewritten to preferences in both branches.
                JSONArray array = new JSONArray(mutedAddresses);
                AppPreferences.getInstance().setJSONArray("muted_addresses", array);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered in onStart and removed in onStop, so network callbacks and
        // the registration check only run while the screen is visible.
        isActive = true;
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
        }
        registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The permission is checked on every start, so the message list is loaded again each time
        // the screen returns.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_SMS)
                .withListener(permissionListener)
                .check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Long notificationId;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                // The notification id is the address with every non-digit removed; for example,
                // "+1 555 0100" gives 15550100. If no digits remain, or the number is too large
                // for a long, the default id is used instead. intValue keeps only the low 32 bits.
                String id = chat.getAddress().replaceAll("[^\\d]", "");
                notificationId = Long.parseLong(id);
            } catch (NumberFormatException ignored) {
                notificationId = NotificationUtils.NOTIFICATION_DEFAULT_ID;
            }
            notificationManager.cancel(notificationId.intValue());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        if (networkBroadcastReceiver != null) {
            unregisterReceiver(networkBroadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // When opened from verification, Back sets the static next step to the enter-code
        // fragment, starts that screen and finishes this one.
        if (fragmentEnterCode) {
            VerificationActivity.nextFragment = "fragment_enter_code";
            startActivity(new Intent(this, VerificationActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPrimaryClicked() {
        // The invite dialog may have been shown and closed earlier, so it counts only while shown.
        if (inviteDialog != null && inviteDialog.isShowing()) {
            Intent intent = Helper.createSharingIntent(this);
            startActivity(Intent.createChooser(intent, ""));
            inviteDialog.dismiss();
        } else if (noInternetDialog != null) {
            checkIsUserRegistered();
            noInternetDialog.dismiss();
        }

    }

    @Override
    public void onNotNowClicked() {
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
    }

    @Override
    public void onNetworkStatusChange(boolean isConnected) {
        checkIsUserRegistered();
    }
}
