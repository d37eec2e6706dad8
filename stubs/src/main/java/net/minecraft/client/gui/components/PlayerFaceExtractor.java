// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceExtractor: draws a skin's face (8x8 at u 8,
// v 8 of the 64x64 skin texture) as a size x size square.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin.body().texturePath(), x, y, 8f, 8f, size, size, 8, 8, 64, 64);
    }
}
