/*
 * Wraps the activity as a zero-argument Kotlin function that returns its ViewModelStore, so
 * ViewModelLazy fetches the store only when the view model is first read.
 */
package sk.talberel.messenger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActivityViewModelStore extends Lambda implements Function0 {
    final ComponentActivity activity;

    @Override
    public final ViewModelStore invoke() {
        return this.activity.getViewModelStore();
    }

    public ActivityViewModelStore(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }
}
