// Stand-in for Fabric's net.fabricmc.fabric.api.event.Event: holds listeners, invoker() calls them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> combine) {
        invoker = combine.apply(listeners);
    }

    /**
     * Fabric's Event also accepts phased registration; this stub has none.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
