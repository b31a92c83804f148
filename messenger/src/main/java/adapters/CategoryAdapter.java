/*
 * Lists game categories in a RecyclerView, reusing GameAdapter.Holder and the item_game layout so
 * a category looks like a game tile. setItems swaps the whole list and redraws. Each bind passes
 * the category's name and its first game's image, and a tap starts the games screen with the
 * category's id and name as extras.
 */
package adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import games.Category;
import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.GamezopGamesActivity;

/**
 * Game categories, each shown by its name and its first game's picture; a tap lists the
 * category's games in GamezopGamesActivity.
 */
public class CategoryAdapter extends RecyclerView.Adapter<GameAdapter.Holder> {

    private final boolean hideNames;
    /**
     * Starts empty, so getItemCount is zero before the first setItems. setItems keeps the caller's
     * list by reference, so later changes to that list appear only after the next redraw.
     */
    private List<Category> items = new ArrayList<>();

    /** With hideNames the pictures show alone. */
    public CategoryAdapter(boolean hideNames) {
        this.hideNames = hideNames;
    }

    public void setItems(List<Category> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GameAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GameAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false), hideNames);
    }

    @Override
    public void onBindViewHolder(@NonNull GameAdapter.Holder holder, int position) {
        Category category = items.get(position);
        // A category with no games passes a null image instead of calling get(0) on an empty list,
        // which would throw.
        holder.bind(category.name, category.games.isEmpty() ? null : category.games.get(0).image);
        // The listener is set again on every bind, so a recycled view opens the category it now
        // shows.
        holder.itemView.setOnClickListener(v -> v.getContext().startActivity(
                new Intent(v.getContext(), GamezopGamesActivity.class)
                        .putExtra("category_id", category.id)
                        .putExtra("category_name", category.name)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
