/*
 * Shows the conversation list, one row per address with its latest message, and lets the user
 * select rows and delete them. Each onStart asks Dexter for SMS and contacts access, and the
 * shared permissionListener either loads the list through showChatList or turns a notice into a
 * retry button when SMS access is missing. The list comes from the view model when this app is the
 * default SMS app and from MessageParser otherwise, and both paths end in setChats. The adapter
 * owns selection mode, while the activity mirrors the selected count into the action bar title and
 * the delete menu item and clears the selection on back.
 */
package sk.talberel.messenger.activities;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.ChatListAdapter;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.MessageParser;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.services.LocalPushReceiver;

public class ChatListActivity extends BaseActivity implements ChatListAdapter.ChatListListener {

    /**
     * Sent with UnlockFeaturesActivity so onActivityResult can tell that result apart from any
     * other.
     */
    private static final int UNLOCK_REQUEST_CODE = 1;
    /**
     * setChats makes this view visible once data has been handed to the adapter.
     */
    RecyclerView recyclerView;
    private MessageViewModel messageViewModel;
    /** The grouped messages observed now; each start replaces it, so one observer is active. */
    private LiveData<List<MessageEntity>> groupedMessages;
    private ActionBar actionBar;
    private ChatListAdapter chatListAdapter;
    /**
     * Kept from onCreateOptionsMenu so the selection handlers can show or hide the delete item. It
     * is null until the menu is created, which is why every use checks it first.
     */
    private Menu menu;
    /**
     * Set only in onCreate on the first app start and cleared by the first setChats, so the drawer
     * opens automatically at most once per activity instance.
     */
    private boolean openMenu = false;
    /**
     * Held in a field so the retry click on the no-permission notice can pass this same listener
     * to Dexter again.
     */
    private MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
        // The rationale dialog cannot be cancelled, so OK is the only way out. OK continues the
        // pending Dexter request through the token, so the permission prompt still appears after
        // the explanation.
        @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionRequests, final PermissionToken permissionToken) {
            new AlertDialog.Builder(ChatListActivity.this)
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.sms_contact_permission)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            permissionToken.continuePermissionRequest();
                        }
                    })
                    .show();
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            // Becomes true only if READ_SMS is among the granted responses; that decides whether
            // the list loads or the retry notice is shown.
            boolean msgGranted = false;
            for (PermissionGrantedResponse permissionGrantedResponse : report.getGrantedPermissionResponses()) {
                if (permissionGrantedResponse.getPermissionName().equals(READ_SMS)) {
                    // Runs on every check that reports READ_SMS as granted, and onStart checks on
                    // every start.
                    showChatList();
                    msgGranted = true;
                }
                if (permissionGrantedResponse.getPermissionName().equals(READ_CONTACTS)) {
                    // The adapter is told that contacts may now be read; the contacts branch is
                    // independent of the SMS branch, so either can hold without the other.
                    chatListAdapter.setHasContactPermissions(true);
                    if (!AppPreferences.getInstance().getBoolean("new_friend_registered_notified")) {
                        ApiClient.newFriendRegistered();
                    }
                }
            }

            // Without SMS access no list can load. The notice becomes a button that asks again for
            // READ_SMS alone, and the spinner is hidden so it does not spin forever.
            if (!msgGranted) {
                TextView noSmsPermission = findViewById(R.id.no_sms_permission);
                noSmsPermission.setVisibility(View.VISIBLE);
                noSmsPermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dexter.withActivity(ChatListActivity.this).withPermissions(READ_SMS).withListener(permissionListener).check();
                    }
                });
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        AppPreferences appPreferences = AppPreferences.getInstance();
        // The preference defaults to true, so a fresh install counts as a first start. It is
        // written false inside the block, so the block runs only until that write is stored.
        if (appPreferences.getBoolean("first_app_start", true)) {
            // create push notification groups and channels
            NotificationUtils.createGroupsAndChannels(new JSONArray());
            LocalPushReceiver.setOneTimeLocalPush(ChatListActivity.this);

            // Makes the first setChats open the drawer after a delay.
            openMenu = true;
            appPreferences.setBoolean("first_app_start", false);
            // Records the package that was the default SMS app at first start, unless that is
            // this app (setup has then recorded the earlier one), so the saved value is never this app.
            if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                appPreferences.setString("default_sms_app", Telephony.Sms.getDefaultSmsPackage(this));
            }
        }
        actionBar = getSupportActionBar();
        // ViewModelProviders scopes the view model to this activity, so it outlives configuration
        // changes.
        messageViewModel = ViewModelProviders.of(this).get(MessageViewModel.class);
        recyclerView = findViewById(R.id.recycler_chat_list);
        chatListAdapter = new ChatListAdapter(this);
        // Muted addresses are set before any chats arrive; onResume reads them again later.
        chatListAdapter.setMutedAddresses(Helper.getMutedAddresses());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(chatListAdapter);
        FloatingActionButton createMessage = findViewById(R.id.create_message);
        createMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ChatListActivity.this, ContactsActivity.class));
            }
        });

        Bundle bundle = getIntent().getExtras();
        // An intent carrying "show_unlock_feature" opens the unlock screen for a result, which
        // onActivityResult handles.
        if (bundle != null && bundle.getBoolean("show_unlock_feature")) {
            startActivityForResult(new Intent(this, UnlockFeaturesActivity.class), UNLOCK_REQUEST_CODE);
        }

    }

    private void showChatList() {
        // The spinner is shown first and is hidden by setChats, by an empty database result, or by
        // the missing-permission path.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        // The list source depends on whether this package is currently the system default SMS app.
        if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            // The observer is bound to this activity's lifecycle and fires on every change to the
            // grouped messages. Each entity becomes a Chat whose last message copies the entity's
            // id, ids, address, body, date, type and read flag. The previous start's observer goes.
            if (groupedMessages != null) {
                groupedMessages.removeObservers(this);
            }
            groupedMessages = messageViewModel.getMessagesGroupedByAddress();
            groupedMessages.observe(this, new Observer<List<MessageEntity>>() {
                @Override
                public void onChanged(@Nullable List<MessageEntity> messageEntities) {
                    // A null emission is ignored and leaves the spinner as it is.
                    if (messageEntities == null) {
                        return;
                    }

                    ArrayList<Chat> chats = new ArrayList<>();
                    Chat chat;
                    for (MessageEntity m : messageEntities) {
                        chat = new Chat();
                        chat.setAddress(m.getAddress());
                        chat.setLastMessage(new ChatMessage(m.getId(), m.getMessageId(), m.getSmsId(), m.getAddress(), m.getBody(), m.getDate(), m.getType(), m.getIsRead()));
                        chats.add(chat);
                    }
                    // An empty result only hides the spinner and the no-permission notice. The
                    // adapter keeps whatever chats it already had, and the list view's visibility
                    // is left unchanged.
                    if (chats.size() > 0) {
                        setChats(chats);
                    } else {
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        findViewById(R.id.no_sms_permission).setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // In this branch MessageParser builds the Chat list itself, and its result goes to
            // setChats even when it is empty.
            MessageParser.getAllSms(ChatListActivity.this, new MessageParser.AllSmsListener() {
                @Override
                public void onComplete(ArrayList<Chat> chats) {
                    setChats(chats);
                }
            });
        }
    }

    /**
     * Replaces the adapter's data and switches the screen from the loading and no-permission
     * states to the list.
     */
    private void setChats(ArrayList<Chat> chats) {
        chatListAdapter.setChats(chats);
        chatListAdapter.notifyDataSetChanged();
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.no_sms_permission).setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // open menu automatically after first app start, after a delay
        if (openMenu) {
            // The flag is cleared before posting, so later calls to setChats never schedule
            // another drawer opening. The drawer opens 2000 ms after the first data arrives.
            openMenu = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawer.openDrawer();
                }
            }, 2000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both permissions are checked on every start, so access granted in system settings while
        // the screen was hidden is picked up when it returns.
        Dexter.withActivity(this).withPermissions(READ_SMS, READ_CONTACTS).withListener(permissionListener).check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mute state is read again on every resume, so changes made while this screen was hidden
        // show up in the rows.
        chatListAdapter.setMutedAddresses(Helper.getMutedAddresses());
        chatListAdapter.notifyDataSetChanged();
        AndroidApp.loadBannerAd((com.google.android.gms.ads.AdView) findViewById(R.id.adView), true);
    }

    @Override
    public void onBackPressed() {
        // While rows are selected, back leaves selection mode instead of closing the activity.
        if (chatListAdapter.isSelecting()) {
            onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves selection mode: clears every chat's selected flag, restores the normal title and
     * hides the delete item.
     */
    private void onBackButtonPressed() {
        chatListAdapter.setSelecting(false);
        for (Chat chat : chatListAdapter.getChats()) {
            chat.setSelected(false);
        }
        chatListAdapter.notifyDataSetChanged();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.chat_list));
        }
        if (menu != null) {
            menu.findItem(R.id.delete).setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.chat_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Outside selection mode home returns false, which leaves the event to default
                // handling.
                if (chatListAdapter.isSelecting()) {
                    onBackButtonPressed();
                    return true;
                }
                return false;
            case R.id.delete:
                // The count is captured once for the plural message; with 3 rows selected,
                // quantity 3 selects the plural form and 3 is the formatted argument.
                final int selectedItems = chatListAdapter.getSelectedItems();
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.delete_messages_title))
                        .setMessage(getResources().getQuantityString(R.plurals.delete_messages_text, selectedItems, selectedItems))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ArrayList<Chat> chats = chatListAdapter.getChats();
                                ArrayList<String> toDelete = new ArrayList<>();
                                // The loop runs over a copy, so removing from chats inside it does
                                // not throw ConcurrentModificationException.
                                for (Chat chat : new ArrayList<>(chats)) {
                                    if (chat.isSelected()) {
                                        toDelete.add(chat.getAddress());
                                        chats.remove(chat);
                                    }
                                }
                                // Stored messages are deleted only if something was selected; the
                                // adapter is refreshed from the already trimmed list.
                                if (toDelete.size() > 0) {
                                    messageViewModel.deleteByAddress(toDelete);
                                    chatListAdapter.notifyDataSetChanged();
                                }
                                // Selection mode is left in every case once Yes is pressed.
                                onBackButtonPressed();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemSelected() {
        // The adapter calls this whenever the selection changes. The title shows the count through
        // a plural resource, or a select prompt at zero, and the delete item is visible only while
        // at least one row is selected.
        int selectedItems = chatListAdapter.getSelectedItems();
        if (actionBar != null) {
            if (selectedItems > 0) {
                actionBar.setTitle(getResources().getQuantityString(R.plurals.selected, selectedItems, selectedItems));
            } else {
                actionBar.setTitle(getString(R.string.select_items));
            }
        }

        if (menu != null) {
            if (selectedItems == 0) {
                menu.findItem(R.id.delete).setVisible(false);
            } else {
                menu.findItem(R.id.delete).setVisible(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The stickers screen opens only after a successful unlock, and only if stickers have not
        // been downloaded yet.
        if (requestCode == UNLOCK_REQUEST_CODE && resultCode == RESULT_OK && !AppPreferences.getInstance().getBoolean("stickers_downloaded")) {
            startActivity(new Intent(this, StickersActivity.class));
        }
    }
}
