/*
 * Lists messenger apps, parsed once from a JSON array stored in preferences, together with usage
 * counts and last-used times from the database. newInstance stores a date in the arguments, and
 * onCreate reads it back. onViewCreated passes that date to the view model's getAllGreaterThan
 * query. On every change of that LiveData the matching counts are copied onto the same App
 * objects, and the whole list is handed to the adapter again. resetApps zeroes those values on the
 * objects without touching the adapter.
 */
package sk.talberel.messenger.fragments;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.MessengerAppsActivity;
import sk.talberel.messenger.adapters.AppsAdapter;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.room.MessengerAppEntity;

public class MessengerAppsFragment extends Fragment {

    /**
     * Assigned in onViewCreated; null until then.
     */
    RecyclerView recyclerView;

    private AppsAdapter appsAdapter;
    private ArrayList<App> apps = new ArrayList<>();
    private MessengerAppsActivity activity;
    /**
     * Passed to getAllGreaterThan; stays 0 when the fragment has no arguments.
     */
    private Long date = 0L;

    public static MessengerAppsFragment newInstance(Long date) {
        MessengerAppsFragment fragment = new MessengerAppsFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive, so the Long is unboxed here and must not be null.
        args.putLong("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MessengerAppsActivity) {
            activity = (MessengerAppsActivity) context;
        } else {
            throw new ClassCastException(context.toString() + " must be instance of MessengerAppsActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // nacitaj zoznam aplikacii z preferencii
        try {
            // Each array element is itself a JSON string and is parsed a second time into an
            // object. A JSONException stops the loop and keeps the apps already added.
            JSONArray apps_array = new JSONArray(AppPreferences.getInstance().getString("app_list"));
            for (int i = 0; i < apps_array.length(); i++) {
                JSONObject appJson = new JSONObject(apps_array.getString(i));
                App app = App.parse(appJson);
                apps.add(app);
            }
        } catch (JSONException e) {
        }
        // The activity serves as both the adapter's context and its click listener.
        appsAdapter = new AppsAdapter(activity);
        appsAdapter.setClickListener(activity);

        if (getArguments() != null) {
            date = getArguments().getLong("date");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messenger_apps, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // inicializuj recycler view pre zobrazenie zoznamu aplikacii
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(appsAdapter);

        // dopln pre kazdu appku pocet pouziti a posledne pouzitie z databazy
        activity.getMessengerAppViewModel().getAllGreaterThan(date).observe(activity, new Observer<List<MessengerAppEntity>>() {
            @Override
            public void onChanged(@Nullable final List<MessengerAppEntity> messengerAppEntities) {
                // The observer is bound to the activity's lifecycle, not the fragment's, and a
                // null list leaves the apps unchanged.
                if (messengerAppEntities == null) return;
                // Apps are matched to entities by package name, and the first match wins. An app
                // with no match keeps its previous values, which are 0 after resetApps.
                for(App app : apps) {
                    for(MessengerAppEntity entity : messengerAppEntities) {
                        if (entity.getPackageName().equals(app.getPackageName())) {
                            app.setNumberOfUsage(entity.getCount());
                            app.setLastUsed(entity.getDate());
                            break;
                        }
                    }
                }
                // The same list instance is handed over on each change.
                appsAdapter.setAppList(apps);
            }
        });
    }

    /**
     * Only the App objects change; the adapter shows the zeros once the list is handed over again
     * or redrawn.
     */
    public void resetApps() {
        for(App app : apps) {
            app.setNumberOfUsage(0);
            app.setLastUsed(0L);
        }
    }
}
