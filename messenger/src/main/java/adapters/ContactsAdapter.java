/*
 * Shows contacts for building a group chat and turns taps into choices on
 * GroupChatContactsActivity, which owns the selected list and the room check. Each bind reads the
 * selection from the activity, labels the row as already in the chat, to invite (no messenger id)
 * or chosen, and marks chosen rows activated. A tap on a row that is not in the chat goes to
 * activity.onContactClicked, unless it would add a new messenger contact to a full group. The
 * tapped row is then redrawn.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.GroupChatContactsActivity;
import sk.talberel.messenger.models.Contact;
import viewmodels.ContactsViewModel;

/**
 * The contacts to add to a group: those in the group already, those chosen, and those without the
 * messenger, who can be invited. A tap chooses a contact, while the group has room, or invites.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.contact_name);
            number = view.findViewById(R.id.contact_number);
            state = view.findViewById(R.id.contact_state);
        }
    }

    private final GroupChatContactsActivity activity;
    private List<ContactsViewModel.Item> items = new ArrayList<>();

    public ContactsAdapter(GroupChatContactsActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<ContactsViewModel.Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Matches by phone number rather than by identity, so a Contact object rebuilt from fresh data
     * still counts as chosen. The scan is linear in the selection size and runs on every bind and
     * tap.
     */
    private boolean isSelected(Contact contact) {
        for (Contact selected : activity.getSelectedContacts()) {
            if (selected.getPhoneNumber().equals(contact.getPhoneNumber()))
                return true;
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_group_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactsViewModel.Item item = items.get(position);
        Contact contact = item.getContact();
        holder.name.setText(contact.getName());
        holder.number.setText(contact.getPhoneNumber());
        boolean selected = isSelected(contact);
        // The order matters: in-chat wins over invite, and only a contact with a messenger id can
        // show "selected". Every other row gets an empty text, which clears a label a recycled
        // view may still hold.
        if (item.isInChat())
            holder.state.setText(R.string.in_chat);
        else if (contact.messengerId() == null)
            holder.state.setText(R.string.invite);
        else holder.state.setText(selected ? activity.getString(R.string.selected) : "");
        holder.itemView.setActivated(selected);
        holder.itemView.setOnClickListener(v -> {
            if (item.isInChat())
                return;
            // The selection is read again at tap time, because the activity may have changed it
            // since the bind. The limit blocks only adding. Unchoosing a chosen contact, or
            // tapping a contact without a messenger id (the invite case), still reaches
            // onContactClicked.
            if (!isSelected(contact) && contact.messengerId() != null && !activity.hasRoomForMore()) {
                Toast.makeText(activity, R.string.group_limit_reached, Toast.LENGTH_SHORT).show();
                return;
            }
            activity.onContactClicked(contact);
            // Redraws only this row, so its state text and activated look follow the new
            // selection. getAdapterPosition gives the row's current position even if rows have
            // moved since the bind.
            notifyItemChanged(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
