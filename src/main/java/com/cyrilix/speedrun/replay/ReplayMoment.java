/*
 * Lists the kinds of events stored in a replay trace. Each is encoded as one byte through index
 * and decoded through of, and the nested Container codes decode the same way. The cached values
 * arrays avoid cloning the constants on each lookup.
 */
package com.cyrilix.speedrun.replay;

/**
 * One thing that happened, as it sits in the trace file.
 *
 * <p>The ordinal of each constant is the stored index, so existing entries must never be
 * reordered — only appended. An index this build does not know maps to {@code null}.
 */
public enum ReplayMoment {
    BLOCK_SET,

    ENTITY_DIED,

    ENTITY_HURT,

    ATTACK,

    SWING,

    USE,

    EAT,

    CRAFT,

    PICKUP,

    DROP,

    CHAT,

    HURT,

    DEATH,

    CONTAINER_OPEN,

    CONTAINER_CLOSE,

    TAMPER,

    SLEEP,

    THROW,

    MINE_PROGRESS,

    AWAY,

    ADVANCEMENT,

    SMELTED,

    ENCHANTED,

    PORTAL_LIT,

    KILLED_BY;

    /** What kind of container. Unknown codes map to {@link #OTHER}. */
    public enum Container {
        OTHER, CHEST, BARREL, SHULKER_BOX, ENDER_CHEST,
        FURNACE, SMOKER, BLAST_FURNACE,
        CRAFTING, ENCHANTING, ANVIL, BREWING, HOPPER, DISPENSER,
        SMITHING, GRINDSTONE, STONECUTTER, LOOM, CARTOGRAPHY, BEACON,
        VILLAGER, BOAT, MINECART;

        private static final Container[] ALL = values();

        public static Container of(int code) {
            // Negative or too-large codes become OTHER, so Container ordinals must also only ever
            // be appended to.
            return code < 0 || code >= ALL.length ? OTHER : ALL[code];
        }
    }

    private static final ReplayMoment[] VALUES = values();

    public byte index() {
        // The byte cast holds only while there are at most 128 constants. Past that, indices would
        // wrap to negative values and of would return null for them.
        return (byte) ordinal();
    }

    /** {@code null} when the index is unknown. */
    public static ReplayMoment of(int index) {
        return index < 0 || index >= VALUES.length ? null : VALUES[index];
    }
}
