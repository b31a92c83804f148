/*
 * Supplies the CreationExtras used to build a view model. It prefers the extras from an optional
 * producer and otherwise falls back to the activity's defaults. GroupChatInfoActivity passes a
 * null producer, so there it always returns the defaults.
 */
package sk.talberel.messenger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CreationExtrasProvider extends Lambda<CreationExtras> implements Function0<CreationExtras> {

    final Function0 extrasProducer;
    final ComponentActivity activity;

    public CreationExtrasProvider(Function0 producer,
                                  ComponentActivity componentActivity) {
        super(0);
        this.extrasProducer = producer;
        this.activity = componentActivity;
    }

    @Override
    public final CreationExtras invoke() {
        Function0 producer = this.extrasProducer;
        CreationExtras extras = null;
        // A missing producer and a producer that returns null both fall through to the activity's
        // default creation extras.
        if (producer != null && (extras = (CreationExtras) producer.invoke()) != null) {
            return extras;
        }
        return this.activity.getDefaultViewModelCreationExtras();
    }
}
