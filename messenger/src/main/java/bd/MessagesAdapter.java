/*
 * Lists messages from a FavoriteState, each row showing the address, cleaned body and formatted
 * date in item_favorite_message. submitList takes the state's message list and redraws every row.
 * Until the first call the list is empty.
 */
package bd;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import hd.FavoriteState;
import sk.talberel.messenger.R;
import sk.talberel.messenger.models.ChatMessage;

/**
 * Messages with their address and date.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView address;
        final TextView body;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            address = view.findViewById(R.id.message_address);
            body = view.findViewById(R.id.message_body);
            date = view.findViewById(R.id.message_date);
        }
    }

    private List<ChatMessage> messages = new ArrayList<>();

    public void submitList(FavoriteState state) {
        // Keeps the state's list by reference without copying. Only the messages are taken from
        // the state.
        messages = state.getMessages();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatMessage message = messages.get(position);
        holder.address.setText(message.getAddress());
        // getCleanBody and getFormattedDate supply text that is ready to display, so the adapter
        // does no formatting itself.
        holder.body.setText(message.getCleanBody());
        holder.date.setText(message.getFormattedDate());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
