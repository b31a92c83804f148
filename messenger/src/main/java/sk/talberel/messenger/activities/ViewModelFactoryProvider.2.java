package sk.talberel.messenger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Uses extras from extrasProducer when it gives any, otherwise the activity's default creation
 * extras.
 */
public final class ViewModelFactoryProvider extends Lambda implements Function0 {
    final Function0 extrasProducer;
    final ComponentActivity activity;

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras = this.extrasProducer != null ? (CreationExtras)this.extrasProducer.invoke() : null;
        // A null producer or a null result both fall back to the defaults.
        return extras != null ? extras : this.activity.getDefaultViewModelCreationExtras();
    }

    public ViewModelFactoryProvider(Function0 extrasProducer, ComponentActivity activity) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.activity = activity;
    }
}
