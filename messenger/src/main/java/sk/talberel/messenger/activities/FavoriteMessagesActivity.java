/*
 * Shows the favourite messages on top of BaseMessagesActivity, using a view binding that is
 * inflated on first access. initContentView sets the binding's root as the layout. onCreate
 * observes the view model's messages for the default key and passes each FavoriteState to the
 * adapter, the empty-state view and the header title.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.LiveData;

import dd.FavoriteMessagesBinding;

import hd.FavoriteState;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

public final class FavoriteMessagesActivity extends BaseMessagesActivity {

    /**
     * Lazy, so the layout inflater is asked for only on first use, not when the constructor runs.
     */
    private final Lazy binding;

    public FavoriteMessagesActivity() {
        binding = LazyKt.lazy(() -> {
            return FavoriteMessagesBinding.inflate(getLayoutInflater());
        });
    }

    private FavoriteMessagesBinding getBinding() {
        return (FavoriteMessagesBinding) binding.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiveData messagesLiveData = getViewModel().getMessagesLiveData(Companion.getDefaultKey());

        Observer observer = new FunctionObserver(
                it -> {
                    FavoriteState favoriteState = (FavoriteState) it;

                    getAdapter().submitList(favoriteState);

                    View noMessages = getBinding().noMessages;
                    // The placeholder is shown only when the state holds no messages.
                    noMessages.setVisibility(favoriteState.getMessages().isEmpty() ? View.VISIBLE : View.GONE);

                    getBinding().header.title.setText(favoriteState.getTitle());

                    // Returns Unit because the observer wraps a Kotlin function.
                    return Unit.INSTANCE;
                }
        );

        messagesLiveData.observe(this, observer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the back dispatcher, so any registered back callbacks run just as
            // they do for the system back button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initContentView() {
        setContentView(getBinding().getRoot());
    }
}
