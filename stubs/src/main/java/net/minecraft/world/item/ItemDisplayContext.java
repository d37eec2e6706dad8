// Stand-in for Minecraft's ItemDisplayContext: where an item is shown (only the contexts the mod names).
package net.minecraft.world.item;

public enum ItemDisplayContext {
    FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND
}
