/*
 * Shows intruder attempts in a grid and keeps the selection state for the screen that lists them.
 * A long press turns selection mode on and selects that cell, a tap in selection mode toggles a
 * cell, and every tap is also reported to ItemSelectionListener with the cell's position.
 * deleteSelected removes the chosen attempts from storage and from the shared list. clearSelection
 * leaves selection mode. Both redraw every cell.
 */
package bd;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gd.ItemSelectionListener;

import hd.IntruderAttempt;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.R;

/**
 * Grid cells of intruder attempts: picture and time. A long press starts selection mode with
 * that cell selected; in selection mode a tap toggles a cell. Taps are reported to the listener
 * after the selection has changed.
 */
public class AttemptsAdapter extends RecyclerView.Adapter<AttemptsAdapter.ViewHolder> {

    private final Context context;
    /**
     * This is the caller's list itself. deleteSelected removes from it, so the caller sees the
     * deletions.
     */
    private final List<IntruderAttempt> attempts;
    private final ItemSelectionListener listener;
    /**
     * Holds attempts rather than positions, so the selection survives rows shifting. Membership
     * depends on IntruderAttempt's equals.
     */
    private final List<IntruderAttempt> selectedItems = new ArrayList<>();
    private boolean selectionMode;

    public AttemptsAdapter(Context context, List<IntruderAttempt> attempts, ItemSelectionListener listener) {
        this.context = context;
        this.attempts = attempts;
        this.listener = listener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public List<IntruderAttempt> getSelectedItems() {
        return selectedItems;
    }

    public void deleteSelected() {
        // Each attempt's delete runs before it leaves the list. Selection mode stays on; only
        // clearSelection turns it off.
        for (IntruderAttempt attempt : selectedItems) {
            attempt.delete();
            attempts.remove(attempt);
        }

        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectionMode = false;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_attempt, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        IntruderAttempt attempt = attempts.get(position);

        // A picture that could not be saved leaves the cell empty.
        holder.image.setImageBitmap(attempt.getFile() == null ? null : BitmapFactory.decodeFile(attempt.getFile().getPath()));

        holder.title.setText(attempt.getTitle());
        // Set in both directions on every bind, so a recycled cell does not keep an earlier check
        // mark.
        holder.check.setVisibility(selectedItems.contains(attempt) ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();

            if (selectionMode) {
                // Toggling before notifying lets the listener read the updated getSelectedItems.
                toggle(index);
            }

            // A tap outside selection mode is still reported, so the listener decides what a plain
            // tap does.
            listener.onItemClicked(index);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (selectionMode) {
                // Returning false leaves the long press unconsumed while already selecting, so it
                // does not count as a toggle.
                return false;
            }

            selectionMode = true;
            toggle(holder.getAdapterPosition());
            // The listener is told only after the first cell is selected, so the selection is
            // never empty at that call.
            listener.onSelectionModeStarted(holder.getAdapterPosition());
            return true;
        });
    }

    private void toggle(int position) {
        IntruderAttempt attempt = attempts.get(position);

        // remove returns false when the attempt was not selected, so a single call either
        // unselects or selects. A cell tapped twice ends up unselected.
        if (!selectedItems.remove(attempt)) {
            selectedItems.add(attempt);
        }

        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return attempts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final View check;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            check = view.findViewById(R.id.check);
        }
    }
}
