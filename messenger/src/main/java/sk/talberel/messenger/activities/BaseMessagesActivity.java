package sk.talberel.messenger.activities;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.MessagesAdapter;
import hd.MessagesViewModel;
import sk.talberel.messenger.R;

/**
 * A screen that lists stored messages: the subclass sets the content view, which holds the list
 * (recycler_view), and shows what the view model gives through the adapter.
 */
public abstract class BaseMessagesActivity extends BaseContextActivity {

    public static final class Companion {
        /** The preference that holds the favourite messages' ids. */
        public String getDefaultKey() {
            return "favorite_messages";
        }
    }

    public static final Companion Companion = new Companion();

    private MessagesViewModel viewModel;
    private final MessagesAdapter adapter = new MessagesAdapter();

    public abstract void initContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewModel = new ViewModelProvider(this).get(MessagesViewModel.class);
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    public MessagesViewModel getViewModel() {
        return viewModel;
    }

    public MessagesAdapter getAdapter() {
        return adapter;
    }
}
