/*
 * Supplies the activity's default view-model factory as a zero-argument Kotlin function.
 * ViewModelLazy calls it only when it needs the factory.
 */
package sk.talberel.messenger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelFactoryProvider extends Lambda<ViewModelProvider.Factory>
        implements Function0<ViewModelProvider.Factory> {

    final ComponentActivity activity;

    public ViewModelFactoryProvider(ComponentActivity componentActivity) {
        // 0 is the arity of the function this Lambda represents.
        super(0);
        this.activity = componentActivity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return this.activity.getDefaultViewModelProviderFactory();
    }
}
