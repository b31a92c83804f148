/*
 * Supplies the activity's ViewModelStore as a zero-argument Kotlin function. ViewModelLazy calls
 * it when it needs a store, which ties the view model to the activity.
 */
package sk.talberel.messenger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {

    final ComponentActivity activity;

    public ViewModelStoreProvider(ComponentActivity componentActivity) {
        // 0 is the arity of the function this Lambda represents.
        super(0);
        this.activity = componentActivity;
    }

    @Override
    public final ViewModelStore invoke() {
        return this.activity.getViewModelStore();
    }
}
