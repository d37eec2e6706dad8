// Stand-in for Minecraft's net.minecraft.core.Holder: a value with its registry key, if any.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/**
 * bindComponents here only sets a flag; the game's version takes the component map and stores it.
 */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) { return unwrapKey().filter(key::equals).isPresent(); }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private volatile boolean componentsBound;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T value() { return value; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }

        public boolean areComponentsBound() { return componentsBound; }

        public void bindComponents() { componentsBound = true; }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
