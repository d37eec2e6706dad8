// Stand-in for Minecraft's net.minecraft.core.component.DataComponentInitializers: binds each item's components.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;

public final class DataComponentInitializers {
    public List<PendingComponents<?>> build(HolderLookup.Provider lookup) {
        List<PendingComponents<?>> pending = new ArrayList<>();
        for (Item item : lookup.items()) pending.add(new PendingComponents<>(lookup.items().wrapAsHolder(item)));
        return pending;
    }

    public record PendingComponents<T>(Holder.Reference<T> holder) {
        public void apply() { holder.bindComponents(); }
    }
}
