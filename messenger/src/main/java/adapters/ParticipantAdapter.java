/*
 * Lists a group's participants for GroupChatInfoActivity. Each row shows the name, or the address
 * when the name is null or empty, and an admin label only for administrators. The activity also
 * tells the adapter whether the user administers the group. canAddMore combines that flag with the
 * current list size to decide whether adding is allowed.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import data.ChatContact;
import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.GroupChatInfoActivity;

/**
 * The participants of a group, its administrators marked.
 */
public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ViewHolder> {

    /** The most participants a group has. */
    public static final int LIMIT = 25;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView admin;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.participant_name);
            admin = view.findViewById(R.id.participant_admin);
        }
    }

    private final GroupChatInfoActivity activity;
    private List<ChatContact> items = new ArrayList<>();
    /**
     * False until setAdminMode is called, so canAddMore answers no before the activity knows the
     * user's role.
     */
    private boolean adminMode;

    public ParticipantAdapter(GroupChatInfoActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<ChatContact> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Whether the user administers the group. */
    public void setAdminMode(boolean adminMode) {
        // Triggers no redraw and changes nothing on screen; it only feeds canAddMore.
        this.adminMode = adminMode;
    }

    /** Whether the user may add participants: an administrator of a group that is not full. */
    public boolean canAddMore() {
        // Counts the rows last given to setItems. For example, an administrator with 24
        // participants may add one more, and with 25 may add none.
        return adminMode && items.size() < LIMIT;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_participant, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatContact contact = items.get(position);
        // The address fallback means a participant without a saved name still shows an identifier.
        holder.name.setText(contact.getName() == null || contact.getName().isEmpty() ? contact.getAddress() : contact.getName());
        // Set in both directions on every bind, so a recycled row does not keep an earlier admin
        // label.
        holder.admin.setVisibility(contact.isAdmin() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
