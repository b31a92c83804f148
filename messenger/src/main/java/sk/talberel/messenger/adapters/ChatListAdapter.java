/*
 * Shows a list of Chat rows that the caller swaps with setChats, and marks names, photos, bold
 * text and mute icons from the other setters. Selection lives in two places: the selected flag on
 * each Chat and the adapter-wide selecting flag. A long press turns selecting on and toggles that
 * row. While selecting is on, taps toggle rows instead of opening ChatActivity with the chat's
 * address. Every toggle redraws all rows and then calls onItemSelected on the context.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.ContactInfo;

/**
 * One row per chat: contact or address, newest message and its date. A tap opens the chat, a long
 * press starts selection mode, in which taps select and unselect rows; the context, which must
 * implement ChatListListener, hears of every change of the selection.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatHolder> {

    public interface ChatListListener {
        void onItemSelected();
    }

    private Context context;
    private ArrayList<Chat> chats = new ArrayList<>();
    private ArrayList<String> mutedAddresses = new ArrayList<>();
    private boolean hasContactPermissions = false;
    private boolean selecting = false;

    public ChatListAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChatHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
        holder.bind(chats.get(position));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public ArrayList<Chat> getChats() {
        return chats;
    }

    /**
     * Does not redraw; the rows show the new list only after the caller notifies the adapter.
     */
    public void setChats(ArrayList<Chat> chats) {
        this.chats = chats;
    }

    public void setMutedAddresses(ArrayList<String> mutedAddresses) {
        this.mutedAddresses = mutedAddresses;
    }

    public void setHasContactPermissions(boolean hasContactPermissions) {
        this.hasContactPermissions = hasContactPermissions;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Only sets the flag. Turning it off neither clears the chats' selected flags nor redraws, so
     * the caller has to do both if rows should look unselected.
     */
    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    /**
     * Walks every chat on each call; an empty list gives 0.
     */
    public int getSelectedItems() {
        int count = 0;
        for (Chat chat : chats) {
            if (chat.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Flips the flag, redraws every row so the activated state shows, then tells the context. A
     * context that is not a ChatListListener throws ClassCastException here, at the first toggle.
     */
    private void toggle(Chat chat) {
        chat.setSelected(!chat.isSelected());
        notifyDataSetChanged();
        ((ChatListListener) context).onItemSelected();
    }

    class ChatHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView name;
        TextView body;
        TextView date;
        ImageView mute;

        ChatHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
            name = itemView.findViewById(R.id.name);
            body = itemView.findViewById(R.id.body);
            date = itemView.findViewById(R.id.date);
            mute = itemView.findViewById(R.id.mute);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Chat chat = chats.get(getAdapterPosition());
                    if (selecting) {
                        toggle(chat);
                    } else {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("address", chat.getAddress());
                        context.startActivity(intent);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Selecting is set before the toggle, so from now on plain taps select rows.
                    // Returning true consumes the press, so no click follows it.
                    selecting = true;
                    toggle(chats.get(getAdapterPosition()));
                    return true;
                }
            });
        }

        void bind(Chat chat) {
            ContactInfo contactInfo = chat.getContactInfo();
            ChatMessage lastMessage = chat.getLastMessage();
            // A name shows only with contacts permission and when it is non-empty. Otherwise the
            // raw address shows, for example a number with no contact entry.
            boolean named = hasContactPermissions && !TextUtils.isEmpty(contactInfo.getName());

            name.setText(named ? contactInfo.getName() : chat.getAddress());
            // Every bind sets an image in both branches; the grey circle replaces any bitmap left
            // over from a recycled row.
            if (hasContactPermissions && contactInfo.getPhoto() != null) {
                photo.setImageBitmap(contactInfo.getCircularPhoto(context));
            } else {
                photo.setImageResource(R.drawable.circle_grey);
            }
            body.setText(lastMessage.getCleanBody());
            date.setText(lastMessage.getFormattedDate());
            // an unread received message shows in bold
            boolean unread = lastMessage.getType() == ChatMessage.TYPE_RECEIVED && !lastMessage.isRead();
            // NORMAL is set explicitly too, so a recycled row that was bold does not stay bold for
            // a read chat.
            name.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
            body.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
            // The muted list is searched by address on every bind, so a change to it shows only
            // after the rows are redrawn.
            mute.setVisibility(mutedAddresses.contains(chat.getAddress()) ? View.VISIBLE : View.GONE);
            itemView.setActivated(chat.isSelected());
        }
    }
}
