/*
 * Binds a list of Contact objects to item_contact rows. setContactList replaces the list and
 * redraws at once; setHasContactPermissions takes effect only at the next bind. A tap passes the
 * row's position, with false for isLeaderboard, to the context, which is cast to
 * OnContactClickListener in the constructor. The listener looks the contact up in its own copy of
 * the list.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.interfaces.OnContactClickListener;
import sk.talberel.messenger.models.Contact;

/**
 * One row per contact: photo, name, number, a mark for users of the app and a mute icon. The
 * context must implement OnContactClickListener; a tap hands it the row's position. Photos are
 * read from the contacts provider only once contacts access is known to be granted.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Contact> contactList;
    private OnContactClickListener listener;
    private boolean hasContactPermissions = false;

    public ContactsAdapter(Context context, ArrayList<Contact> contactList) {
        this.context = context;
        this.contactList = contactList;
        // The cast runs here, so a context that does not implement OnContactClickListener fails
        // when the adapter is built, not at the first tap.
        this.listener = (OnContactClickListener) context;
    }

    /**
     * No redraw happens here; the caller must call setContactList or notify the adapter for photos
     * to appear or disappear.
     */
    public void setHasContactPermissions(boolean hasContactPermissions) {
        this.hasContactPermissions = hasContactPermissions;
    }

    public void setContactList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Contact contact = contactList.get(position);
        holder.name.setText(contact.getName());
        holder.phoneNumber.setText(contact.getPhoneNumber());
        holder.registered.setVisibility(contact.isRegistered() ? View.VISIBLE : View.GONE);
        holder.mute.setVisibility(contact.isMuted() ? View.VISIBLE : View.GONE);

        // Without permission the photo is never read, and null takes the default branch. A null
        // from getCircularPhoto also falls back to ic_contact.
        Bitmap photo = hasContactPermissions ? contact.getCircularPhoto(context) : null;
        if (photo != null) {
            // Both branches set an image, so a recycled holder never keeps another contact's
            // photo.
            holder.photo.setImageBitmap(photo);
        } else {
            holder.photo.setImageResource(R.drawable.ic_contact);
        }
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;
        TextView name;
        TextView phoneNumber;
        TextView registered;
        ImageView mute;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
            name = itemView.findViewById(R.id.name);
            phoneNumber = itemView.findViewById(R.id.phone_number);
            registered = itemView.findViewById(R.id.registered);
            mute = itemView.findViewById(R.id.mute);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The raw adapter position is handed on; the listener must index the same list this
            // adapter shows.
            listener.onClick(getAdapterPosition(), false);
        }
    }
}
