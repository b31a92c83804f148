/*
 * Inflates layout activity_group_chat_contacts and looks up its toolbar, counter, contacts list,
 * progress bar and add button once, keeping them in final fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sk.talberel.messenger.R;
import utils.ProgressButton;

/**
 * The views of layout activity_group_chat_contacts.
 */
public final class ActivityGroupChatContactsBinding {

    private final FrameLayout rootView;

    public final AppBarBinding toolbarLayout;

    public final TextView counter;

    public final RecyclerView contactsList;

    public final ProgressBar pleaseWait;

    public final ProgressButton addButton;

    private ActivityGroupChatContactsBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // The included toolbar_layout view goes to AppBarBinding, which casts it to a Toolbar.
        this.toolbarLayout = AppBarBinding.bind(rootView.findViewById(R.id.toolbar_layout));
        this.counter = rootView.findViewById(R.id.counter);
        this.contactsList = rootView.findViewById(R.id.contacts_list);
        this.pleaseWait = rootView.findViewById(R.id.please_wait);
        this.addButton = rootView.findViewById(R.id.add_button);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityGroupChatContactsBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout_ attributes are not applied until the
        // caller attaches it; the cast fails if the layout's root is not a FrameLayout.
        View root = inflater.inflate(R.layout.activity_group_chat_contacts, null, false);
        return new ActivityGroupChatContactsBinding((FrameLayout) root);
    }
}
