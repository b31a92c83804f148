/*
 * Inflates layout activity_statistics, whose root view is itself the RecyclerView.
 */
package databinding;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import sk.talberel.messenger.R;

/**
 * The views of layout activity_statistics.
 */
public final class ActivityStatisticsBinding {

    /**
     * The same view that getRoot returns, so the binding looks up no child views.
     */
    public final RecyclerView recyclerView;

    private ActivityStatisticsBinding(RecyclerView rootView) {
        this.recyclerView = rootView;
    }

    public RecyclerView getRoot() {
        return recyclerView;
    }

    public static ActivityStatisticsBinding inflate(LayoutInflater inflater) {
        return new ActivityStatisticsBinding((RecyclerView) inflater.inflate(R.layout.activity_statistics, null, false));
    }
}
