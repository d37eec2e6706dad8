/*
 * Rebuilds a horse or nautilus inventory menu on the client from a mount-screen-open packet, and
 * can later supply the matching screen for that menu. open builds the menu around a new empty
 * container sized from the packet's column count and records the entity and column count under
 * that menu. screenFor reads that record back, so it only returns a screen for a menu that open
 * produced.
 */
package com.cyrilix.speedrun.client.replay;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;
import net.minecraft.client.gui.screens.inventory.NautilusInventoryScreen;
import net.minecraft.network.protocol.game.ClientboundMountScreenOpenPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractMountInventoryMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.NautilusInventoryMenu;

final class MountMenus {
    private record Mount(Entity animal, int columns) {}

    /**
     * Weak keys let an entry drop once its menu is no longer referenced elsewhere; the stored
     * entity is held only for as long as that entry exists.
     */
    private static final Map<AbstractContainerMenu, Mount> OPEN = new WeakHashMap<>();

    private MountMenus() {}

    static AbstractContainerMenu open(Player holder, ClientboundMountScreenOpenPacket packet) {
        Entity animal = holder.level().getEntity(packet.getEntityId());
        int columns = packet.getInventoryColumns();
        // The container starts empty and is sized by getInventorySize from the column count, so
        // slot contents must arrive separately.
        SimpleContainer chest = new SimpleContainer(AbstractMountInventoryMenu.getInventorySize(columns));
        AbstractContainerMenu menu;
        if (animal instanceof AbstractHorse horse) {
            menu = new HorseInventoryMenu(packet.getContainerId(), holder.getInventory(), chest, horse, columns);
        } else if (animal instanceof AbstractNautilus nautilus) {
            menu = new NautilusInventoryMenu(packet.getContainerId(), holder.getInventory(), chest, nautilus, columns);
        } else return null;
        OPEN.put(menu, new Mount(animal, columns));
        return menu;
    }

    static Screen screenFor(AbstractContainerMenu menu, Inventory inventory) {
        Mount mount = OPEN.get(menu);
        if (mount == null) return null;
        // Both the menu type and the stored entity type must match; a mismatch falls through to
        // null.
        if (menu instanceof HorseInventoryMenu horseMenu && mount.animal() instanceof AbstractHorse horse) {
            return new HorseInventoryScreen(horseMenu, inventory, horse, mount.columns());
        }
        if (menu instanceof NautilusInventoryMenu nautilusMenu
                && mount.animal() instanceof AbstractNautilus nautilus) {
            return new NautilusInventoryScreen(nautilusMenu, inventory, nautilus, mount.columns());
        }
        return null;
    }
}
