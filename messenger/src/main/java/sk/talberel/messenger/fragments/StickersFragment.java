/*
 * Shows the stickers held by StickersActivity in a two-column grid. The list and the adapter are
 * created in onCreate, and onViewCreated attaches that adapter to the RecyclerView with matching
 * spacing.
 */
package sk.talberel.messenger.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.adapters.StickersAdapter;
import sk.talberel.messenger.helpers.SpacesItemDecoration;
import sk.talberel.messenger.models.Sticker;

public class StickersFragment extends Fragment {

    private StickersActivity activity;
    private StickersAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Starts empty so the adapter always gets a list, even when getActivity returns null.
     */
    private ArrayList<Sticker> stickers = new ArrayList<>();

    public static StickersFragment newInstance() {
        return new StickersFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws a ClassCastException if the host is not a StickersActivity; a null activity
        // leaves the list empty.
        activity = (StickersActivity) getActivity();
        if (activity != null) {
            stickers = activity.getStickers();
        }

        adapter = new StickersAdapter(getActivity(), stickers);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stickers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // The span count of 2 must match the 2 given to SpacesItemDecoration, or the spacing won't
        // line up with the columns.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(adapter);

        // getDimensionPixelSize turns margin_default into whole pixels for the decoration.
        SpacesItemDecoration decoration = new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_default), 2);
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
