// Stand-in for Minecraft's DefaultPlayerSkin: a built-in skin picked from the player's UUID (wide or slim).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Only two skins, chosen by the low bit of the UUID's hash; the game chooses among more built-in
 * skins.
 */
public final class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = skin("wide/steve", PlayerModelType.WIDE);
    private static final PlayerSkin SLIM = skin("slim/alex", PlayerModelType.SLIM);

    private DefaultPlayerSkin() {}

    private static PlayerSkin skin(String path, PlayerModelType model) {
        return new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace("textures/entity/player/" + path + ".png")), model);
    }

    public static PlayerSkin getDefaultSkin() { return WIDE; }

    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? WIDE : SLIM; }

    public static PlayerSkin get(GameProfile profile) {
        return profile.id() == null ? getDefaultSkin() : get(profile.id());
    }
}
