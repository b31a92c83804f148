/*
 * Shows a list of AppInfo entries in an Android adapter view, with one cell per entry showing its
 * icon and name. getCount and getItem read the held list directly. getView either inflates a new
 * cell or reuses a recycled one, and it keeps the cell's two child views as tags so that recycled
 * cells skip the lookup. setApplicationList only swaps the list reference, so the view shows the
 * new entries once the caller triggers a refresh such as notifyDataSetChanged.
 */
package sk.talberel.recommendedapps.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.models.AppInfo;

public class GridViewAdapter extends BaseAdapter {
    private static final String TAG = "Adapter";
    private Context context;
    private List<AppInfo> applicationList;

    public GridViewAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.applicationList = apps;
    }

    @Override
    public int getCount() {
        return this.applicationList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.applicationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ImageView appIconView;
            TextView appNameView;
            // A null convertView means no recycled cell is available, so one is inflated with
            // attachToRoot false and the adapter view attaches it itself.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_item, parent, false);
                appIconView = (ImageView) convertView.findViewById(R.id.appIconView);
                appNameView = (TextView) convertView.findViewById(R.id.appNameView);
                // Each child view is stored under its own id as the key, so the else branch can
                // fetch it without another findViewById.
                convertView.setTag(R.id.appIconView, appIconView);
                convertView.setTag(R.id.appNameView, appNameView);
            } else {
                appIconView = (ImageView) convertView.getTag(R.id.appIconView);
                appNameView = (TextView) convertView.getTag(R.id.appNameView);
            }
            // Any Throwable from here on is caught and ignored, such as one from an out-of-range
            // position, and the cell is then returned as it was.
            AppInfo appInfo = applicationList.get(position);
            Drawable icon = appInfo.getIcon();
            String name = appInfo.getName();
            appIconView.setImageDrawable(icon);
            appNameView.setText(name);
        } catch (Throwable e) {
        }
        return convertView;
    }

    /**
     * Only the reference changes, and no refresh is triggered here.
     */
    public void setApplicationList(List<AppInfo> applicationList) {
        this.applicationList = applicationList;
    }
}
