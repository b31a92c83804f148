/*
 * Binds the Sticker list given at construction to item_sticker cells, setting each cell's bitmap
 * from getImageFile and its name. A tap looks up the sticker at the holder's current position and
 * hands that Sticker, not the index, to the context. The context is cast to OnStickerClickListener
 * in the constructor.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.models.Sticker;

/**
 * Shows the downloaded stickers, each with its image and name; a tap goes to the hosting activity,
 * which must implement OnStickerClickListener.
 */
public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.ViewHolder> {

    public interface OnStickerClickListener {
        void onStickerClick(Sticker sticker);
    }

    /**
     * The caller's list object itself is kept, so later changes to it show once the caller
     * notifies the adapter.
     */
    private ArrayList<Sticker> stickers;
    private OnStickerClickListener clickListener;

    public StickersAdapter(Context context, ArrayList<Sticker> stickers) {
        this.stickers = stickers;
        // A context that does not implement OnStickerClickListener throws ClassCastException here,
        // at construction.
        this.clickListener = (OnStickerClickListener) context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Sticker sticker = stickers.get(position);
        holder.image.setImageBitmap(sticker.getImageFile());
        holder.name.setText(sticker.getName());
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A holder whose item was just removed, or not yet laid out, reports NO_POSITION (-1).
            // Skipping it avoids calling get(-1), which would throw.
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onStickerClick(stickers.get(position));
            }
        }
    }
}
