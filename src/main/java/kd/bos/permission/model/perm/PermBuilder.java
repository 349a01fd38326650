/*
 * Records setter calls as deferred actions and replays them in order on a fresh instance when
 * build is called.
 */
package kd.bos.permission.model.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Builds a bean: a new instance from the supplier, then each setter given to with(...) in order. */
public class PermBuilder<T> {
    private final Supplier<T> instantiator;
    private final List<Consumer<T>> modifiers = new ArrayList<>(8);

    private PermBuilder(Supplier<T> instantiator) {
        this.instantiator = instantiator;
    }

    public static <T> PermBuilder<T> of(Supplier<T> instantiator) {
        return new PermBuilder<>(instantiator);
    }

    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        // The value is captured here; a later change to a mutable value shows up in what build()
        // sets.
        modifiers.add(instance -> setter.accept(instance, value));
        return this;
    }

    public T build() {
        // Every build() call creates a new instance and replays all modifiers, so one builder can
        // yield several beans.
        T instance = instantiator.get();
        modifiers.forEach(modifier -> modifier.accept(instance));
        return instance;
    }
}
