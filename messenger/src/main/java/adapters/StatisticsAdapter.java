/*
 * Shows per-chat message counts for StatisticsActivity, one row for each ChatStatistics given to
 * setItems. The row title is the chat's own name. If that is null or empty, the title is the other
 * user's name, and if that is also missing, the user's address. A tap hands the row's chat back to
 * activity.openChat.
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
import model.ChatStatistics;
import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StatisticsActivity;

/**
 * One row per chat: who it is with and how many messages it holds; a tap opens the chat.
 */
public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView count;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.chat_name);
            count = view.findViewById(R.id.message_count);
        }

        /**
         * Exposes the row's root view to code outside the adapter.
         */
        public View getItemLayout() {
            return itemView;
        }
    }

    private final StatisticsActivity activity;
    private List<ChatStatistics> items = new ArrayList<>();

    public StatisticsAdapter(StatisticsActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<ChatStatistics> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatStatistics item = items.get(position);
        ChatContact user = item.getChatWithUsers().getUser();
        String name = item.getChatWithUsers().getChat().getName();
        // An unnamed chat falls back to the user. For example, no chat name and no user name gives
        // the user's address.
        if (name == null || name.isEmpty())
            name = user.getName() == null || user.getName().isEmpty() ? user.getAddress() : user.getName();
        holder.name.setText(name);
        // The count is converted to a String first, because setText with a bare int would be read
        // as a resource id.
        holder.count.setText(String.valueOf(item.getMessageCount()));
        // Reset on every bind, so a recycled row opens the chat it now shows.
        holder.itemView.setOnClickListener(v -> activity.openChat(item.getChatWithUsers()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
