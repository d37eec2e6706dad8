/*
 * Reports speedrun milestones through a caller-supplied callback, each at most once until reset.
 * tick runs only on every twentieth call: it checks the player's inventory for watched items and
 * then scans advancements. dimensionChanged and died report directly. All state is static and
 * shared by every caller, so item milestones, advancement ids and dimension milestones share one
 * announced set. Call reset at the start of each run to clear that set and to re-arm the
 * advancement baseline.
 */
package com.cyrilix.speedrun.game;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class MilestoneTracker {

    /**
     * Insertion order is the order in which items are checked, so milestones found in the same
     * scan are reported in this order.
     */
    private static final Map<Item, String> WATCHED = new LinkedHashMap<>();
    
    static {
        WATCHED.put(Items.IRON_PICKAXE, "got an Iron Pickaxe");
        WATCHED.put(Items.DIAMOND, "found Diamonds");
        WATCHED.put(Items.DIAMOND_PICKAXE, "got a Diamond Pickaxe");
        WATCHED.put(Items.OBSIDIAN, "got Obsidian");
        WATCHED.put(Items.BLAZE_ROD, "got Blaze Rods");
        WATCHED.put(Items.ENDER_PEARL, "got Ender Pearls");
        WATCHED.put(Items.ENDER_EYE, "made Eyes of Ender");
        WATCHED.put(Items.ANCIENT_DEBRIS, "found Ancient Debris");
        WATCHED.put(Items.NETHERITE_INGOT, "made Netherite");
        WATCHED.put(Items.ELYTRA, "got an Elytra");
        WATCHED.put(Items.NETHER_STAR, "killed the Wither");
        WATCHED.put(Items.TOTEM_OF_UNDYING, "got a Totem");
        WATCHED.put(Items.GOLDEN_APPLE, "got a Golden Apple");
        WATCHED.put(Items.BUCKET, "made a Bucket");
        WATCHED.put(Items.SHIELD, "made a Shield");
    }
    /**
     * Holds both milestone text and advancement id strings. Each entry is reported once per reset
     * because add returns false for a repeat.
     */
    private static final Set<String> announced = new LinkedHashSet<>();

    /**
     * Ids of advancements already done at the first scan after a reset. These are never announced.
     */
    private static final Set<String> alreadyEarned = new LinkedHashSet<>();
    
    private static boolean baselineTaken;
    private static int tickCounter;

    private MilestoneTracker() {}

    public static Map<Item, String> watched() {
        return Collections.unmodifiableMap(WATCHED);
    }

    public static void reset() {
        announced.clear();
        alreadyEarned.clear();
        baselineTaken = false;
        tickCounter = 0;
    }

    public static void tick(ServerPlayer player, Consumer<String> report) {
        if (player == null) {
            return;
        }
        // One counter is shared across all calls, whatever the player. Calls 1 to 19 return early,
        // and the 20th resets the counter and runs the checks.
        if (++tickCounter < 20) {
            return;
        }
        tickCounter = 0;

        for (Map.Entry<Item, String> entry : WATCHED.entrySet()) {
            String milestone = entry.getValue();
            if (announced.contains(milestone)) {
                continue;
            }
            // Matches by item identity, so a single item of that kind anywhere in the inventory is
            // enough.
            if (!player.getInventory().contains(stack -> stack.getItem() == entry.getKey())) {
                continue;
            }
            announced.add(milestone);
            report.accept(milestone);
        }

        scanAdvancements(player, report);
    }

    private static void scanAdvancements(ServerPlayer player, Consumer<String> report) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // The first scan after reset only records what is already done. The flag is set before the
        // loop, so this happens once even if nothing is done yet. If the server was null above,
        // the baseline is still pending.
        boolean baseline = !baselineTaken;
        baselineTaken = true;

        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
            // Skips advancements without a display and root advancements without a parent. The
            // display check also guarantees the title lookup in the report finds a value.
            if (holder.value().display().isEmpty()) {
                continue;
            }
            if (holder.value().parent().isEmpty()) {
                continue;
            }
            if (!player.getAdvancements().getOrStartProgress(holder).isDone()) {
                continue;
            }
            String id = holder.id().toString();
            if (baseline) {
                alreadyEarned.add(id);
                continue;
            }
            if (alreadyEarned.contains(id)) {
                continue;
            }
            if (announced.add(id)) {
                report.accept("earned " + holder.value().display().get().title().getString());
            }
        }
    }

    public static void dimensionChanged(String dimensionId, Consumer<String> report) {
        // Only The End is mapped. Any other id gives null, and nothing is reported.
        String milestone = switch (dimensionId) {
            case "minecraft:the_end" -> "entered The End";
            default -> null;
        };
        if (milestone != null && announced.add(milestone)) {
            report.accept(milestone);
        }
    }

    /**
     * Deaths are not deduplicated, so every call reports.
     */
    public static void died(Consumer<String> report) {
        report.accept("died");
    }
}
