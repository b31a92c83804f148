/*
 * Shows and manages a group chat's participants. The layout binding and ChatInfoViewModel are both
 * created lazily on first access. One LiveData from loadChat(chatId) drives the whole screen. Each
 * emission stores the chat, lists only its active contacts, sets admin mode and the participant
 * count, shows or hides the add button, and toggles the rename menu item. Adding participants
 * opens GroupChatContactsActivity. addUserToChat hands one contact to the view model and shows a
 * confirmation dialog. Renaming opens RenameChatDialog with the current chat.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelLazy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ParticipantAdapter;

import databinding.ActivityGroupChatInfoBinding;

import dialogs.AddParticipantsDialog;
import dialogs.RenameChatDialog;

import data.ChatContact;
import data.ChatInfoViewModel;
import data.ChatWithUsers;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

import sk.talberel.messenger.R;

public final class GroupChatInfoActivity extends BaseContextActivity {

    /**
     * The layout is inflated on the first getBinding call, which happens in onCreate after
     * super.onCreate.
     */
    private final Lazy<ActivityGroupChatInfoBinding> bindingLazy = LazyKt.lazy(() ->
            ActivityGroupChatInfoBinding.inflate(getLayoutInflater())
    );
    /**
     * ViewModelLazy gets the view model store, the factory and the creation extras from three
     * provider functions. The extras producer is null, so the activity's default extras are used.
     * The view model is created on the first getViewModel call and is scoped to this activity's
     * store.
     */
    private final Lazy<ChatInfoViewModel> viewModelLazy = new ViewModelLazy<>(
            Reflection.getOrCreateKotlinClass(ChatInfoViewModel.class),
            new ViewModelStoreProvider(this),
            new ViewModelFactoryProvider(this),
            new CreationExtrasProvider(null, this)
    );
    /**
     * This stays null until onCreateOptionsMenu runs; the observer checks for that before toggling
     * it.
     */
    private MenuItem renameItem;
    /**
     * Replaced on every non-null emission. The add button, addUserToChat and the menu code all
     * read the latest value from here.
     */
    private ChatWithUsers chatWithUsers;

    private ActivityGroupChatInfoBinding getBinding() {
        return bindingLazy.getValue();
    }

    private ChatInfoViewModel getViewModel() {
        return viewModelLazy.getValue();
    }

    /**
     * Sends both the local chat id and the server id of the most recently loaded chat to the
     * contact picker.
     */
    private static void onAddParticipantsClick(GroupChatInfoActivity activity, long chatId, View view) {
        Intent intent = new Intent(activity, GroupChatContactsActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra(
                "server_chat_id",
                activity.chatWithUsers.getChat().getServerId()
        );
        activity.startActivity(intent);
    }

    /**
     * Wraps the single contact together with the current chat in a new ChatWithUsers, passes it to
     * the view model, and then shows AddParticipantsDialog.
     */
    public final void addUserToChat(ChatContact userContact) {
        getViewModel().addParticipants(new ChatWithUsers(
                chatWithUsers.getChat(), CollectionsKt.listOf(userContact)
        ));
        new AddParticipantsDialog().show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getBinding().getRoot());
        setSupportActionBar(getBinding().appBar.toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(getIntent().getStringExtra("chat_name"));
        }

        ParticipantAdapter adapter = new ParticipantAdapter(this);
        RecyclerView rv = getBinding().participantsList;
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // A missing extra gives chat id 0.
        long chatId = getIntent().getLongExtra("chat_id", 0);
        getViewModel().loadChat(chatId).observe(this, new FunctionObserver<>(chat -> {
            // If the chat is no longer available, the screen closes instead of showing stale data.
            if (chat == null) {
                finish();
                return Unit.INSTANCE;
            }
            chatWithUsers = chat;
            Iterable<ChatContact> contacts = chat.getContacts();
            List<ChatContact> contactList = new ArrayList<>();
            // Only contacts with an active status are listed and counted. For example, five
            // contacts with two inactive produce three rows and the plural text for three
            // participants.
            for (ChatContact contact : contacts) {
                if (contact.getStatus().isActive()) {
                    contactList.add(contact);
                }
            }
            adapter.setItems(contactList);
            // Admin mode is off when the chat has no current user.
            adapter.setAdminMode(chat.getCurrentUser() != null ?
                    chat.getCurrentUser().isAdmin() : false);
            int size = contactList.size();
            getBinding().participantCount.setText(getResources().getQuantityString(R.plurals.n_participants
                    , size, size));
            getBinding().addParticipants.setVisibility(adapter.canAddMore() ? View.VISIBLE : View.GONE);

            setTitle(chat.getChat().getName());
            // On the first emission the menu may not exist yet; in that case onCreateOptionsMenu
            // applies the same visibility rule when it runs.
            if (renameItem != null) {
                // Rename is offered only when the current user exists and has an active status.
                renameItem.setVisible(chat.getCurrentUser() != null &&
                        chat.getCurrentUser().getStatus() != null &&
                        chat.getCurrentUser().getStatus().isActive());
            }
            return Unit.INSTANCE;
        }));

        getBinding().addParticipants.setOnClickListener(view -> onAddParticipantsClick(this,
                chatId, view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_group_info, menu);
        MenuItem renameItem = menu.findItem(R.id.rename);
        // The chat may not have arrived yet; the observer then sets the item's visibility.
        renameItem.setVisible(chatWithUsers != null && chatWithUsers.getCurrentUser() != null &&
                chatWithUsers.getCurrentUser().getStatus() != null &&
                chatWithUsers.getCurrentUser().getStatus().isActive());
        this.renameItem = renameItem;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Both branches still fall through and return the superclass result.
            getOnBackPressedDispatcher().onBackPressed();
        } else if (item.getItemId() == R.id.rename) {
            RenameChatDialog.Companion.newInstance(chatWithUsers.getChat())
                    .show(getSupportFragmentManager(), null);
        }
        return super.onOptionsItemSelected(item);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Companion has no members beyond its constructors and holds no state.
     */
    public static final Companion Companion = new Companion(null);
}
