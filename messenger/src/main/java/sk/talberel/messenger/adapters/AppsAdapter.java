/*
 * Shows apps in a list ordered by how often they were used. Each row has a bar scaled against the
 * most-used app, plus the count, last-used time, icon and name. setAppList sorts the given list,
 * copies it and takes the top count from the first entry, and onBindViewHolder divides by that
 * count. The count width measured on the first row is applied to later rows so the counts line up.
 * Row taps hand the tapped App to the listener.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sk.talberel.messenger.R;
import sk.talberel.messenger.interfaces.OnMessengerAppClickListener;
import sk.talberel.messenger.models.App;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<NativeAd> mAds = new ArrayList<>();
    private ArrayList<App> apps = new ArrayList<>();
    /**
     * The divisor for bar weights. If it is zero, every app has zero uses and binds through the
     * never-used branch, so no division by zero happens.
     */
    private int maxNumberOfUsage = 0;
    /**
     * Pixel width of the count text on row 0. Zero means not measured, and row widths are then
     * left alone.
     */
    private int countTextWidth = 0;
    private OnMessengerAppClickListener clickListener;

    public AppsAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        view = layoutInflater.inflate(R.layout.item_messenger_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        App app = apps.get(position);

        // INVISIBLE keeps the bar's space in the row, while the never-used label takes its place.
        if (app.getNumberOfUsage() == 0) {
            holder.lastUsed.setText("");
            holder.count.setText("");
            holder.progressLayout.setVisibility(View.INVISIBLE);
            holder.neverUsed.setVisibility(View.VISIBLE);
        }
        else {
            holder.lastUsed.setText(app.getFormattedLastUsed());

            LinearLayout.LayoutParams progressLayoutParams = (LinearLayout.LayoutParams) holder.progress.getLayoutParams();
            // The float cast avoids integer division, which would give 3/12 as 0. With 3 uses
            // against a maximum of 12 the weight is 0.25. With 1 against 40 the ratio 0.025 is
            // raised to 0.05, so a short bar stays visible.
            progressLayoutParams.weight = Math.max((float)app.getNumberOfUsage() / maxNumberOfUsage, 0.05f);
            holder.progress.setLayoutParams(progressLayoutParams);

            holder.count.setText(String.valueOf(app.getNumberOfUsage()));
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.neverUsed.setVisibility(View.GONE);
        }

        if (position == 0) {
            // A measure spec of 0 means unspecified in both directions, so the text takes its
            // natural width. Row 0 has the highest count, and it is re-measured each time row 0 is
            // bound.
            holder.count.measure(0, 0);
            countTextWidth = holder.count.getMeasuredWidth();
        }

        if (countTextWidth > 0) {
            holder.count.setWidth(countTextWidth);
        }

        Glide.with(context)
                .load(app.getApplicationIcon())
                .into(holder.appIcon);

        holder.appName.setText(app.getName());
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids follow rows and not apps.
        return position;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void setAppList(ArrayList<App> appList) {
        // Sorts the caller's list in place: higher counts first, and on equal counts larger
        // lastUsed values first.
        Collections.sort(appList, new Comparator<App>() {
            @Override
            public int compare(App app1, App app2) {
                int compare = app2.getNumberOfUsage() - app1.getNumberOfUsage();

                if (compare == 0) {
                    compare = app2.getLastUsed().compareTo(app1.getLastUsed());
                }

                return compare;
            }
        });

        this.apps.clear();
        this.apps.addAll(appList);

        // The highest count comes from the first app; an empty list has none, and its rows go too.
        if (this.apps.size() > 0) {
            this.maxNumberOfUsage = this.apps.get(0).getNumberOfUsage();
        }
        // Every row is redrawn because bar weights depend on the new maximum.
        this.notifyDataSetChanged();
    }

    public void setClickListener(OnMessengerAppClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        private ImageView appIcon;
        private LinearLayout progressLayout;
        private ImageView progress;
        private TextView lastUsed;
        private TextView count;
        private TextView appName;
        private TextView neverUsed;

        private ViewHolder(View itemView) {
            super(itemView);
            this.appIcon = itemView.findViewById(R.id.app_icon);
            this.progressLayout = itemView.findViewById(R.id.progress_layout);
            this.progress = itemView.findViewById(R.id.progress);
            this.lastUsed = itemView.findViewById(R.id.last_used);
            this.count = itemView.findViewById(R.id.count);
            this.appName = itemView.findViewById(R.id.name);
            this.neverUsed = itemView.findViewById(R.id.never_used);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION during layout changes has no app, so such a tap does nothing.
            int position = this.getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onClick(apps.get(position));
            }
        }
    }
}
