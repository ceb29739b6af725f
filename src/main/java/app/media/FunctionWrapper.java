/*
 * Adapts a Kotlin no-argument function to Reactive.Observer: test() invokes the function and
 * unboxes its Boolean result. As a FunctionAdapter it exposes that function, and equals and
 * hashCode both follow it, so wrappers around equal functions act as the same observer in sets or
 * during removal.
 */
package app.media;

import kotlin.Function;

import reactive.Reactive;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionWrapper implements Reactive.Observer, FunctionAdapter {
    private final Function0 function;

    public FunctionWrapper(Function0 supplier) {
        Intrinsics.checkNotNullParameter(supplier, "function");
        this.function = supplier;
    }

    @Override
    public final Function getFunctionDelegate() {
        return function;
    }

    @Override
    public final boolean test() {
        // The cast throws if the function returns something other than a Boolean, and unboxing
        // throws if it returns null.
        return ((Boolean) function.invoke()).booleanValue();
    }

    @Override
    public final boolean equals(Object object) {
        // Equal to any Observer that is also a FunctionAdapter with an equal function, so two wrappers
        // around one supplier compare equal.
        if ((object instanceof Reactive.Observer) && (object instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter) object).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.getFunctionDelegate().hashCode();
    }
}
