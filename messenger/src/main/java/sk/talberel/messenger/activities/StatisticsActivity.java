/*
 * Shows per-chat message statistics in a list, with the sum of all message counts as the only
 * options-menu item. The view model's statistics LiveData feeds UsersListObserver. That observer
 * fills the adapter, stores the total through the static accessors, refreshes the menu and scrolls
 * to the chat whose id came in the "chat_id" extra. The total and the menu can arrive in either
 * order, so both onCreateOptionsMenu and the observer call updateMenuTitle, which acts only once
 * both exist. openChat opens a given chat in ChatActivity.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelLazy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.StatisticsAdapter;

import databinding.ActivityStatisticsBinding;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;

import data.ChatWithUsers;
import model.StatisticsViewModel;

import sk.talberel.messenger.R;

import utils.ChatIntentHelper;
import utils.DeviceInfo;

public final class StatisticsActivity extends BaseContextActivity {
    /**
     * Inflated on the first getBinding call, which onCreate makes before setContentView.
     */
    private final Lazy binding = LazyKt.lazy(() -> ActivityStatisticsBinding.inflate(StatisticsActivity.this.getLayoutInflater()));

    /**
     * Resolves StatisticsViewModel from this activity's store and default factory on the first
     * getViewModel call.
     */
    private final Lazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(StatisticsViewModel.class), new ActivityViewModelStore(this), new ActivityOwnerStore(this), new CreationExtrasProvider(null, this));
    private Menu optionsMenu;
    /**
     * -1 means no statistics have arrived yet, and updateMenuTitle leaves the menu alone until it
     * is 0 or more.
     */
    private int totalCount = -1;

    private final void updateMenuTitle() {
        if (this.totalCount < 0) {
            return;
        }

        Menu menu = this.optionsMenu;
        if (menu != null) {
            // Clearing first keeps a single title item when the statistics update more than once.
            menu.clear();
            String title = this.getString(R.string.total_count, this.totalCount);
            MenuItem item = menu.add(title);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * These static accessors let UsersListObserver, a separate class, reach private members of the
     * activity.
     */
    public static final void scrollToPositionStatic(StatisticsActivity activity, int position) {
        activity.scrollToPosition(position);
    }

    public static final int getTotalCount(StatisticsActivity activity) {
        return activity.totalCount;
    }

    public static final void setTotalCount(StatisticsActivity activity, int totalCount) {
        activity.totalCount = totalCount;
    }

    public static final void updateMenuStatic(StatisticsActivity activity) {
        activity.updateMenuTitle();
    }

    /**
     * Example: position 10 scrolls to row 8 and position 1 to row 0; after 350 ms row 10 is
     * highlighted if its view holder is laid out by then.
     */
    private final void scrollToPosition(final int position) {
        if (position < 0) {
            return;
        }
        // Keep a couple of rows above the target visible
        this.getBinding().recyclerView.scrollToPosition(Math.max(position - 2, 0));
        (new Handler(Looper.getMainLooper())).postDelayed(() -> highlightItem(StatisticsActivity.this, position), 350L);
    }

    private static final void highlightItem(StatisticsActivity activity, int position) {
        // Null when the row is not laid out yet, and then no highlight is drawn.
        RecyclerView.ViewHolder holder = activity.getBinding().recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            DeviceInfo.highlight(((StatisticsAdapter.ViewHolder) holder).getItemLayout());
        }
    }

    private final ActivityStatisticsBinding getBinding() {
        return (ActivityStatisticsBinding)this.binding.getValue();
    }

    private final StatisticsViewModel getViewModel() {
        return (StatisticsViewModel)this.viewModel.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getBinding().getRoot());

        // 0 when the extra is absent, which UsersListObserver treats as no chat to scroll to.
        final long chatId = this.getIntent().getLongExtra("chat_id", 0L);
        StatisticsAdapter adapter = new StatisticsAdapter(this);
        RecyclerView recyclerView = this.getBinding().recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        LiveData statisticsLiveData = this.getViewModel().getChatStatistics();
        Function1 observer = new UsersListObserver(adapter, this, chatId);

        // Bound to this activity's lifecycle, so updates stop once it is destroyed.
        statisticsLiveData.observe(this, new ObserverWrapper(observer));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        this.updateMenuTitle();
        return super.onCreateOptionsMenu(menu);
    }

    public final void openChat(ChatWithUsers chatWithUsers) {
        Intent intent = new Intent(this, ChatActivity.class);
        ChatIntentHelper.putChatExtras(intent, chatWithUsers.getChat(), chatWithUsers.getUser().getAddress());
        // An existing ChatActivity in the task is reused rather than stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }
}
