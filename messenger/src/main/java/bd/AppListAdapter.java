/*
 * Lists apps as icon-and-name tiles from item_game and can place one ad row at the top. The list
 * mixes App objects with a single AD marker, which getItemViewType tells apart by identity. An ad
 * row is an empty FrameLayout that AdBanner fills on bind. Every tap, including one on the ad row,
 * passes the raw item to AppClickListener.onAppClick, so the listener receives either an App or
 * the marker.
 */
package bd;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import fd.AdBanner;
import gd.AppClickListener;
import sk.talberel.messenger.R;
import sk.talberel.messenger.models.App;

/**
 * Apps by icon and name; showNativeAd puts an ad first. A tap hands the item to the listener.
 */
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_APP = 0;
    private static final int TYPE_AD = 1;
    /**
     * A private sentinel compared with ==, so no app can be mistaken for it.
     */
    private static final Object AD = new Object();

    private final List<Object> items;
    private final AppClickListener listener;

    public AppListAdapter(List<? extends App> apps, AppClickListener listener) {
        // Copies the apps so the ad can be inserted without changing the caller's list.
        this.items = new ArrayList<>(apps);
        this.listener = listener;
    }

    public void showNativeAd() {
        // contains compares with Object's identity equality, so at most one ad is ever added and a
        // second call changes nothing.
        if (!items.contains(AD)) {
            items.add(0, AD);
            notifyItemInserted(0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == AD ? TYPE_AD : TYPE_APP;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = viewType == TYPE_AD
                ? new FrameLayout(parent.getContext())
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        // An anonymous holder is enough because views are looked up on each bind rather than
        // cached.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item == AD) {
            // The banner is loaded into the row's FrameLayout each time the ad row is bound.
            AdBanner.loadBanner((ViewGroup) holder.itemView, null);
        } else {
            App app = (App) item;
            ((ImageView) holder.itemView.findViewById(R.id.picture)).setImageDrawable(app.getApplicationIcon());
            ((TextView) holder.itemView.findViewById(R.id.name)).setText(app.getName());
        }
        holder.itemView.setOnClickListener(v -> listener.onAppClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
