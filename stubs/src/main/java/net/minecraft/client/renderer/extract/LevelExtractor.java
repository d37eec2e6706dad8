// Stand-in for Minecraft's LevelExtractor: turns entities into render states (the mod's ReplayHandsMixin shadows extractEntity).
package net.minecraft.client.renderer.extract;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class LevelExtractor {
    private EntityRenderState extractEntity(Entity entity, float partialTick) {
        EntityRenderState state;
        if (entity instanceof Player player) {
            AvatarRenderState avatar = new AvatarRenderState();
            avatar.id = player.getUUID();
            state = avatar;
        } else {
            state = new EntityRenderState();
        }
        // partialTick is ignored here; Minecraft interpolates the position between ticks.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        return state;
    }
}
