/*
 * Applies recorded player-state packets to a `ReplayBody` instead of the live player.
 * `isPlayerState` decides whether a packet belongs here, and `apply` mutates the holder's health,
 * food, experience, menus, inventory and cooldowns to match. Menu changes swap
 * `holder.containerMenu`, report the new title through the consumer, and call
 * `ReplayScreens.containerChanged`. The packet types in `isPlayerState` and the branches in
 * `apply` cover the same set, so any packet it accepts is handled.
 */
package com.cyrilix.speedrun.client.replay;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundMountScreenOpenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Player state packets applied to a {@link ReplayBody}: health, experience, inventory,
 * menus and cooldowns.
 */
final class HolderPackets {

    private HolderPackets() {}

    /**
     * Whether the packet is about the holder's own state: what it stands in and everything that
     * changes while it does.
     */
    static boolean isPlayerState(Packet<?> packet) {
        // The same 13 packet types handled by `apply`.
        return packet instanceof ClientboundSetHealthPacket
            || packet instanceof ClientboundSetExperiencePacket
            || packet instanceof ClientboundContainerSetContentPacket
            || packet instanceof ClientboundContainerSetSlotPacket
            || packet instanceof ClientboundSetCursorItemPacket
            || packet instanceof ClientboundSetPlayerInventoryPacket
            || packet instanceof ClientboundSetHeldSlotPacket
            || packet instanceof ClientboundContainerSetDataPacket
            || packet instanceof ClientboundOpenScreenPacket
            || packet instanceof ClientboundContainerClosePacket
            || packet instanceof ClientboundCooldownPacket
            || packet instanceof ClientboundMountScreenOpenPacket
            || packet instanceof ClientboundMerchantOffersPacket;
    }

    /**
     * Applies one of those packets to the holder. Menu titles go to {@code title}, null for the
     * player's own inventory. Returns whether the packet was one of them.
     */
    static boolean apply(ReplayBody holder, Packet<?> packet, Consumer<Component> title) {
        if (packet instanceof ClientboundSetHealthPacket health) {
            // Health, food level and saturation all come from the one packet.
            holder.setHealth(health.getHealth());
            holder.getFoodData().setFoodLevel(health.getFood());
            holder.getFoodData().setSaturation(health.getSaturation());
            return true;
        }
        if (packet instanceof ClientboundSetExperiencePacket xp) {
            // All three experience values are overwritten together from the packet.
            holder.experienceProgress = xp.getExperienceProgress();
            holder.totalExperience = xp.getTotalExperience();
            holder.experienceLevel = xp.getExperienceLevel();
            return true;
        }
        if (packet instanceof ClientboundContainerSetContentPacket content) {
            // 0 is the player's own inventory menu
            if (content.containerId() == 0) holder.inventoryMenu.initializeContents(content.stateId(), content.items(), content.carriedItem());
            else if (content.containerId() == holder.containerMenu.containerId) holder.containerMenu.initializeContents(content.stateId(), content.items(), content.carriedItem());
            // Contents for any other container id are dropped but still count as handled.
            return true;
        }
        if (packet instanceof ClientboundContainerSetSlotPacket slot) {
            ItemStack stack = slot.getItem();
            if (slot.getContainerId() == 0) {
                // the pickup pop animation on a hotbar slot that gained items
                if (InventoryMenu.isHotbarSlot(slot.getSlot()) && !stack.isEmpty()) {
                    // The previous stack is read before `setItem` replaces it. For example, a
                    // hotbar slot going from 3 to 5 items, or from empty to 1, gets a pop time of
                    // 5; a drop from 5 to 3 gets none.
                    ItemStack last = holder.inventoryMenu.getSlot(slot.getSlot()).getItem();
                    if (last.isEmpty() || last.getCount() < stack.getCount()) stack.setPopTime(5);
                }
                holder.inventoryMenu.setItem(slot.getSlot(), slot.getStateId(), stack);
            } else if (slot.getContainerId() == holder.containerMenu.containerId) {
                // Slots for a container other than 0 or the open one are ignored.
                holder.containerMenu.setItem(slot.getSlot(), slot.getStateId(), stack);
            }
            return true;
        }
        if (packet instanceof ClientboundSetCursorItemPacket cursor) {
            // The cursor stack goes to whichever menu is open, which is the inventory menu when
            // nothing else is.
            holder.containerMenu.setCarried(cursor.contents());
            return true;
        }
        if (packet instanceof ClientboundSetPlayerInventoryPacket inventory) {
            // This writes the inventory directly by slot, bypassing both menus.
            holder.getInventory().setItem(inventory.slot(), inventory.contents());
            return true;
        }
        if (packet instanceof ClientboundSetHeldSlotPacket held) {
            // Slot numbers outside the hotbar are ignored and the selection stays.
            if (Inventory.isHotbarSlot(held.slot())) {
                holder.getInventory().setSelectedSlot(held.slot());
            }
            return true;
        }
        if (packet instanceof ClientboundContainerSetDataPacket data) {
            // Data for a container that is not open is dropped.
            if (holder.containerMenu.containerId == data.getContainerId()) holder.containerMenu.setData(data.getId(), data.getValue());
            return true;
        }
        // the menu is created on the holder's own inventory
        if (packet instanceof ClientboundOpenScreenPacket open) {
            try {
                holder.containerMenu = open.getType().create(open.getContainerId(), holder.getInventory());
                // The title is reported only after the menu is created; the fallback path below
                // does not call the consumer.
                title.accept(open.getTitle());
            } catch (RuntimeException unsupported) {
                // menu types that cannot be created here fall back to the inventory menu
                holder.containerMenu = holder.inventoryMenu;
            }
            // This call runs after both a successful creation and the fallback.
            ReplayScreens.containerChanged();
            return true;
        }
        // a mount's inventory menu, or the player's own when none could be opened
        if (packet instanceof ClientboundMountScreenOpenPacket mount) {
            AbstractContainerMenu menu = MountMenus.open(holder, mount);
            // A null result from `MountMenus.open` leaves the inventory menu open.
            holder.containerMenu = menu == null ? holder.inventoryMenu : menu;
            // A mount menu reports a null title.
            title.accept(null);
            ReplayScreens.containerChanged();
            return true;
        }
        // offers only for the merchant menu that is open
        if (packet instanceof ClientboundMerchantOffersPacket trades) {
            // Offers apply only when the open menu has the packet's id and is a `MerchantMenu`;
            // otherwise the packet is consumed without effect.
            if (holder.containerMenu.containerId == trades.getContainerId()
                && holder.containerMenu instanceof MerchantMenu merchant) {
                merchant.setOffers(trades.getOffers());
                merchant.setXp(trades.getVillagerXp());
                merchant.setMerchantLevel(trades.getVillagerLevel());
                merchant.setShowProgressBar(trades.showProgress());
                merchant.setCanRestock(trades.canRestock());
            }
            return true;
        }
        // only a close for the open menu puts the inventory menu back
        if (packet instanceof ClientboundContainerClosePacket close) {
            // A close for any other container id leaves the open menu unchanged.
            if (close.getContainerId() != holder.containerMenu.containerId) return true;
            holder.containerMenu = holder.inventoryMenu;
            title.accept(null);
            ReplayScreens.containerChanged();
            return true;
        }
        if (packet instanceof ClientboundCooldownPacket cooldown) {
            // A duration of 0 removes the group's cooldown; any other value adds one for that many
            // ticks.
            if (cooldown.duration() == 0) holder.getCooldowns().removeCooldown(cooldown.cooldownGroup());
            else holder.getCooldowns().addCooldown(cooldown.cooldownGroup(), cooldown.duration());
            return true;
        }
        // Any other packet is left for the caller.
        return false;
    }

}
