/*
 * Lists sounds for ContactRingtoneActivity as radio buttons, with the checked one taken from each
 * Ringtone's own selected flag. A tap goes to activity.onRingtoneSelected. The adapter sets no
 * flag itself, so the check moves only when a new list arrives through setItems.
 */
package bd;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import hd.Ringtone;
import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ContactRingtoneActivity;

/**
 * The sounds to choose from, the chosen one checked; a tap chooses one.
 */
public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton title;

        ViewHolder(RadioButton view) {
            super(view);
            // The inflated item_ringtone root is itself the RadioButton, so no lookup is needed.
            title = view;
        }
    }

    private final ContactRingtoneActivity activity;
    private final List<Ringtone> items = new ArrayList<>();

    public RingtoneAdapter(ContactRingtoneActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<Ringtone> ringtones) {
        // Copies the items into its own list, so later changes to the caller's list do not reach
        // the rows until the next setItems.
        items.clear();
        items.addAll(ringtones);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((RadioButton) LayoutInflater.from(activity).inflate(R.layout.item_ringtone, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Ringtone ringtone = items.get(position);
        holder.title.setText(ringtone.getTitle());
        // setChecked runs on every bind so a recycled button does not keep an earlier check.
        holder.title.setChecked(ringtone.isSelected());
        holder.title.setOnClickListener(v -> activity.onRingtoneSelected(ringtone));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
