/*
 * Lists games as tiles from item_game and opens the tapped game's url in the web view screen under
 * the extra "game_url". The nested Holder is shared with CategoryAdapter. It hides the name label
 * once, at creation, when hideNames is set. Its bind sets the text and the content description,
 * then loads the image through Glide.
 */
package adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import games.Game;
import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.GamezopWebviewActivity;

/**
 * Games as pictures with their names; a tap plays the game in GamezopWebviewActivity.
 */
public class GameAdapter extends RecyclerView.Adapter<GameAdapter.Holder> {

    private final boolean hideNames;
    private List<Game> items = new ArrayList<>();

    /** With hideNames the pictures show alone. */
    public GameAdapter(boolean hideNames) {
        this.hideNames = hideNames;
    }

    /**
     * Keeps the given list by reference and redraws every row. An empty list shows nothing.
     */
    public void setItems(List<Game> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false), hideNames);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Game game = items.get(position);
        holder.bind(game.name, game.image);
        holder.itemView.setOnClickListener(v -> v.getContext().startActivity(
                new Intent(v.getContext(), GamezopWebviewActivity.class).putExtra("game_url", game.url)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** A picture with a name under it (item_game); CategoryAdapter's rows too. */
    static class Holder extends RecyclerView.ViewHolder {
        private final ImageView picture;
        private final TextView name;

        Holder(View itemView, boolean hideNames) {
            super(itemView);
            picture = itemView.findViewById(R.id.picture);
            name = itemView.findViewById(R.id.name);
            // Visibility is fixed at creation because hideNames is the same for every row of one
            // adapter, so binds never need to touch it.
            name.setVisibility(hideNames ? View.GONE : View.VISIBLE);
        }

        void bind(String text, String image) {
            name.setText(text);
            // The name doubles as the content description, so screen readers still announce the
            // item when the label is hidden.
            picture.setContentDescription(text);
            // The application context ties the Glide request to the app rather than to an
            // activity. Loading into the same ImageView replaces any earlier request for a
            // recycled picture.
            Glide.with(picture.getContext().getApplicationContext()).load(image).into(picture);
        }
    }
}
