package app.media;

import state.State;

import reactive.Reactive;

import functions.Supplier;

import runtime.Getter;
import runtime.Intrinsics;

public final class FunctionWrapper implements Reactive.Observer, Getter {
    private final Supplier function;

    public FunctionWrapper(Supplier supplier) {
        Intrinsics.checkNotNullParameter(supplier, "function");
        this.function = supplier;
    }

    @Override
    public final State getFunction() {
        return function;
    }

    @Override
    public final boolean test() {
        // The supplier must return a Boolean. Anything else throws.
        return ((Boolean) function.invoke()).booleanValue();
    }

    @Override
    public final boolean equals(Object object) {
        // Equal to any Observer that is also a Getter with an equal function, so two wrappers
        // around one supplier compare equal.
        if ((object instanceof Reactive.Observer) && (object instanceof Getter)) {
            return Intrinsics.areEqual(this.getFunction(), ((Getter) object).getFunction());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.getFunction().hashCode();
    }
}
