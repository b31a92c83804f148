/*
 * Shows a chat's messages as received or sent bubbles, picking the layout from the message's SMS
 * box type. Both row kinds bind a sticker through handleStickerImage, then the body and time.
 * Received rows add the contact's circular photo and a mute icon. Sent rows pick a bubble style by
 * whether the message is an SMS. A long press opens a confirmation dialog that deletes the message
 * from the SMS store or the server, and from the MessageViewModel. setMessages, setMuted and
 * setMessageViewModel only store values and never notify the list, so a caller must refresh it.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageViewModel;
import sk.talberel.messenger.models.Sticker;

public class ChatAdapter extends RecyclerView.Adapter {

    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    private Context context;
    private ArrayList<ChatMessage> messages;
    private MessageViewModel messageViewModel;
    /**
     * Built once in the constructor. It stays null when the contact has no photo, and bind then
     * leaves the image view untouched.
     */
    private Bitmap photo;
    private boolean isMuted = false;

    /**
     * Stickers by key, keeping the first one seen for each key. Taps on any message with that key
     * play the stored sticker's sound.
     */
    private HashMap<String, Sticker> stickers = new HashMap<>();

    public ChatAdapter(Context context, Chat chat) {
        this.context = context;
        // Holds the chat's list object itself, so changes made to that list through the chat show
        // here.
        this.messages = chat.getChatMessages();

        if (chat.getContactInfo().getPhoto() != null) {
            this.photo = chat.getContactInfo().getCircularPhoto(context);
        }
    }

    private void handleStickerImage(final ChatMessage message, ImageView imageView) {
        final Sticker sticker = message.getSticker();

        if (sticker != null) {
            // A later sticker with the same key does not replace the stored one.
            if (!this.stickers.containsKey(sticker.getKey())) {
                this.stickers.put(sticker.getKey(), sticker);
            }

            imageView.setVisibility(View.VISIBLE);

            Glide.with(context).load(sticker.getImageFile()).into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "default" sticker opens the sticker screen for this chat, using the
                    // address of the first message in the list.
                    if (sticker.getKey().equals("default")) {
                        Intent intent = new Intent(context, StickersActivity.class);
                        intent.putExtra("address", messages.get(0).getAddress());
                        context.startActivity(intent);
                    } else {
                        stickers.get(sticker.getKey()).getSoundFile().start();
                    }
                }
            });

        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = this.messages.get(position);

        // Only the inbox type counts as received. Every other SMS type, such as sent, outbox or
        // draft, shows as a sent bubble.
        if (message.getType() == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        } else {
            return VIEW_TYPE_MESSAGE_SENT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = this.messages.get(position);

        // Switches on the holder's own view type, which getItemViewType set for this position, so
        // the cast always matches the holder class.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    public void setMessageViewModel(MessageViewModel messageViewModel) {
        this.messageViewModel = messageViewModel;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    private void showDeleteDialog(final int position) {
        // The message is captured when the dialog opens, so Yes deletes that message even if the
        // list shifts meanwhile.
        final ChatMessage message = this.messages.get(position);

        new AlertDialog.Builder(context)
                .setTitle(context.getText(R.string.delete_message_title))
                .setMessage(context.getText(R.string.delete_message_text))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // SMS messages are removed by their numeric SMS id as a string. Other
                        // messages are deleted on the server by message id. Each call takes a
                        // one-item list.
                        if (message.isSms()) {
                            Helper.removeSms(new ArrayList<>(Collections.singletonList(String.valueOf(message.getSmsId()))));
                        } else {
                            ApiClient.deleteMessages(new ArrayList<>(Collections.singletonList(message.getMessageId())));
                        }

                        // Runs for both kinds of message. It needs setMessageViewModel to have
                        // been called beforehand.
                        messageViewModel.delete(new ArrayList<>(Collections.singletonList(message)));
                    }
                })
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private class SentMessageHolder extends RecyclerView.ViewHolder {
        ImageView stickerImage;
        TextView body;
        TextView createTime;

        SentMessageHolder(View itemView) {
            super(itemView);

            this.stickerImage = itemView.findViewById(R.id.sticker_image);
            this.body = itemView.findViewById(R.id.body);
            this.createTime = itemView.findViewById(R.id.create_time);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A press while the list changes has NO_POSITION and no message to delete.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        showDeleteDialog(getAdapterPosition());
                    }
                    // Returning true consumes the press, so no click follows it.
                    return true;
                }
            });
        }

        void bind(ChatMessage message) {
            handleStickerImage(message, this.stickerImage);

            this.body.setText(message.getCleanBody());
            this.createTime.setText(message.getFormattedDate());

            // The bubble is reset on every bind because holders are reused across SMS and other
            // messages.
            if (message.isSms()) {
                body.setBackground(context.getResources().getDrawable(R.drawable.bubble_sent));
            } else {
                body.setBackground(context.getResources().getDrawable(R.drawable.bubble_messenger));
            }
        }
    }

    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        ImageView stickerImage;
        TextView body;
        TextView createTime;
        ImageView image;
        ImageView mute;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            this.stickerImage = itemView.findViewById(R.id.sticker_image);
            this.body = itemView.findViewById(R.id.body);
            this.createTime = itemView.findViewById(R.id.create_time);
            this.image = itemView.findViewById(R.id.image);
            this.mute = itemView.findViewById(R.id.mute);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        showDeleteDialog(getAdapterPosition());
                    }
                    return true;
                }
            });
        }

        void bind(ChatMessage message) {
            handleStickerImage(message, this.stickerImage);

            this.body.setText(message.getCleanBody());
            this.createTime.setText(message.getFormattedDate());

            if (photo != null) {
                this.image.setImageBitmap(photo);
            }

            // INVISIBLE keeps the icon's space, so bubble layout does not shift between muted and
            // unmuted chats.
            if (isMuted) {
                this.mute.setVisibility(View.VISIBLE);
            } else {
                this.mute.setVisibility(View.INVISIBLE);
            }
        }
    }
}
