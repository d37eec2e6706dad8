// Stand-in for blaze3d's com.mojang.blaze3d.audio.Library: pools of channels with a fixed size; a stopped channel frees its slot.
package com.mojang.blaze3d.audio;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Library {
    public enum Pool {
        STATIC(24), STREAMING(8);

        private final int size;

        Pool(int size) { this.size = size; }
    }

    private final Map<Pool, List<Channel>> inUse = new EnumMap<>(Pool.class);

    // A new channel from the pool, or null when every slot is taken.
    public synchronized Channel acquireChannel(Pool pool) {
        List<Channel> held = inUse.computeIfAbsent(pool, p -> new ArrayList<>());
        held.removeIf(Channel::stopped);
        if (held.size() >= pool.size) return null;
        Channel channel = new Channel();
        held.add(channel);
        return channel;
    }

    public synchronized void stopAll() {
        inUse.values().forEach(held -> held.forEach(Channel::stop));
        inUse.clear();
    }
}
