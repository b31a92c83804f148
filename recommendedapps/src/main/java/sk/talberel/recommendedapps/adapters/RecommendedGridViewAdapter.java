/*
 * Shows the recommended apps that are not installed on the device, taken from a JSON array stored
 * in preferences under "recommendedApp". The constructor and every notifyDataSetChanged call
 * rebuild the list from that stored string, so a refresh means updating the preference and then
 * calling notifyDataSetChanged. getView sets each cell's name and has Glide load its icon into the
 * cached ImageView. notifyDataSetChanged also hides or shows the MainActivity category layout
 * depending on whether any app remains.
 */
package sk.talberel.recommendedapps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.recommendedapps.R;
import sk.talberel.recommendedapps.activities.MainActivity;
import sk.talberel.recommendedapps.helpers.AndroidApp;
import sk.talberel.recommendedapps.helpers.AppPreferences;
import sk.talberel.recommendedapps.helpers.Helper;
import sk.talberel.recommendedapps.models.RecommendedApp;

public class RecommendedGridViewAdapter extends BaseAdapter {
    private static final String TAG = "Adapter";
    private Context context;
    private List<RecommendedApp> applicationList;

    public RecommendedGridViewAdapter(Context context) {
        this.context = context;
        // Builds the list before any getCount call, so the list is never null.
        loadItemsData();
    }

    @Override
    public int getCount() {
        return applicationList.size();
    }

    @Override
    public Object getItem(int position) {
        return applicationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ImageView appIconView;
            TextView appNameView;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_item, parent, false);
                appIconView = (ImageView) convertView.findViewById(R.id.appIconView);
                appNameView = (TextView) convertView.findViewById(R.id.appNameView);
                convertView.setTag(R.id.appIconView, appIconView);
                convertView.setTag(R.id.appNameView, appNameView);
            } else {
                appIconView = (ImageView) convertView.getTag(R.id.appIconView);
                appNameView = (TextView) convertView.getTag(R.id.appNameView);
            }
            RecommendedApp rApp = applicationList.get(position);
            appNameView.setText(rApp.getAppName());
            // Glide is given the application context rather than the activity, so the load is not
            // tied to the activity's lifecycle.
            Glide.with(AndroidApp.getAppContext()).load(rApp.getIcon()).into(appIconView);
        } catch (Throwable e) {
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads before getCount so that the visibility matches the freshly filtered list, and
        // the cast requires context to be a MainActivity.
        loadItemsData();
        RelativeLayout recommandedLayout = (RelativeLayout)((MainActivity) context).findViewById(R.id.categoryLayout);
        // Example: if all three stored apps are already installed, the list is empty and the
        // layout is hidden.
        if(getCount()==0) recommandedLayout.setVisibility(View.GONE);
        else recommandedLayout.setVisibility(View.VISIBLE);
        // The super call comes last so attached views redraw from the reloaded list.
        super.notifyDataSetChanged();
    }

    protected void loadItemsData() {
        // A new list each time. If the stored string fails to parse, the list stays empty, and if
        // element i fails, only the entries before i remain.
        applicationList = new ArrayList<>();
        try {
            JSONArray recommendedApp = new JSONArray(AppPreferences.getInstance().getString("recommendedApp"));
            for(int i=0; i < recommendedApp.length(); i++)
            {
                RecommendedApp rApp = new RecommendedApp(recommendedApp.getJSONObject(i));
                // Only apps whose package Helper.appInstalled reports as absent are kept.
                if(!Helper.appInstalled(context, rApp.getPackageName())) applicationList.add(rApp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
