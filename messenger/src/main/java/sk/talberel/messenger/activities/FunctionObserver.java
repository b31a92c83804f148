/*
 * Wraps a Kotlin Function1 as a LiveData Observer. equals and hashCode both delegate to the
 * wrapped function, so two wrappers around the same function compare equal and hash alike. That
 * lets code that stores observers by equality treat them as the same observer.
 */
package sk.talberel.messenger.activities;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

/** Passes LiveData updates to a Kotlin function. */
final class FunctionObserver<T> implements Observer<T>, FunctionAdapter {

    private final Function1<T, Unit> function;

    FunctionObserver(Function1<T, Unit> function) {
        this.function = function;
    }

    @Override
    public final Function<?> getFunctionDelegate() {
        return function;
    }

    @Override
    public final void onChanged(T t) {
        // The Unit returned by the function is ignored.
        function.invoke(t);
    }

    @Override
    public final boolean equals(Object other) {
        // The other object must be both an Observer and a FunctionAdapter before their delegates
        // are compared.
        if (!(other instanceof Observer) || !(other instanceof FunctionAdapter)) {
            return false;
        }
        return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
    }

    @Override
    public final int hashCode() {
        // Hashes the delegate so the result agrees with equals.
        return getFunctionDelegate().hashCode();
    }
}
