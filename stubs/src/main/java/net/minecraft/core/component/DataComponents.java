// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what the mod calls.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.WritableBookContent;

/**
 * Just five of the game's component types, each only an id with no codec, and none entered in a
 * registry.
 */
public final class DataComponents {
    public static final DataComponentType<PotionContents> POTION_CONTENTS =
            new DataComponentType<>(Identifier.withDefaultNamespace("potion_contents"));
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT =
            new DataComponentType<>(Identifier.withDefaultNamespace("writable_book_content"));
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>(Identifier.withDefaultNamespace("custom_name"));

    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>(Identifier.withDefaultNamespace("map_id"));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>(Identifier.withDefaultNamespace("charged_projectiles"));

    private DataComponents() {}
}
