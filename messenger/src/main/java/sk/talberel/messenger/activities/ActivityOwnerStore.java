/*
 * Supplies the activity's default ViewModel factory on demand as a zero-argument Kotlin function,
 * used as the factory producer that StatisticsActivity passes to ViewModelLazy.
 */
package sk.talberel.messenger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActivityOwnerStore extends Lambda implements Function0 {
    final ComponentActivity activity;

    @Override
    public final ViewModelProvider.Factory invoke() {
        return this.activity.getDefaultViewModelProviderFactory();
    }

    public ActivityOwnerStore(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }
}
