/*
 * Draws a static copy of the survival inventory for a recorded sample. The inventory texture is
 * blitted first, then the player figure in its window. After that each slot is drawn from the
 * sample's slot numbers, and the effects are drawn to the right. The hovered stack is threaded
 * through every slot call and returned so the caller can show its tooltip. The two player models
 * are baked lazily and kept in static fields for later draws.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.replay.ReplayItems;
import com.cyrilix.speedrun.replay.ReplayTrace;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

/**
 * The picture of a player's gear: the survival inventory texture with each slot filled from a
 * recorded sample, the player's figure in its window, and the active effects beside it.
 */
public final class GearPicture {

    private GearPicture() {}

    /**
     * The size of the region blitted from the inventory texture; `HEIGHT` also bounds the effect
     * column.
     */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 166;

    private static final Identifier INVENTORY =
        Identifier.withDefaultNamespace("textures/gui/container/inventory.png");

    // a status effect in the survival inventory's own dress
    private static final Identifier EFFECT_BACKGROUND =
        Identifier.withDefaultNamespace("container/inventory/effect_background");

    private static final int LABEL = 0xFF404040;

    /** Player models for wide and slim skins, baked on first use. */
    private static Model.Simple wide;
    private static Model.Simple slim;

    /**
     * Draws the picture at x, y. Without a sample only the frame and the figure are drawn.
     *
     * <p>Returns the stack in the slot under the pointer, or EMPTY when none is hovered.
     */
    public static ItemStack draw(GuiGraphicsExtractor graphics, Font font, int x, int y, ReplayTrace.Sample sample, String playerName,
                                 String playerId, int pointerX, int pointerY) {
        // The top-left 176 by 166 region of a 256 by 256 texture is drawn at x, y.
        graphics.blit(RenderPipelines.GUI_TEXTURED, INVENTORY, x, y, 0.0F, 0.0F, WIDTH, HEIGHT, 256, 256);
        graphics.text(font, Component.translatable("container.crafting"), x + 97, y + 6, LABEL, false);
        // the figure in the inventory's own player window
        figure(graphics, x + 26, y + 8, x + 75, y + 78, playerName, playerId, pointerX, pointerY);

        // With no sample, the slots and effects are not drawn and nothing counts as hovered.
        if (sample == null) return ItemStack.EMPTY;
        // The slot areas do not overlap, so at most one slot can be covered by the pointer.
        ItemStack hovered = ItemStack.EMPTY;

        // armour down the left, offhand, the main inventory rows, the hotbar beneath
        int[] armour = { 39, 38, 37, 36 };
        for (int i = 0; i < armour.length; i++) {
            // Sample slots 39 down to 36 run top to bottom; for example, i = 2 draws slot 37 at y
            // + 44.
            hovered = slot(graphics, font, x + 8, y + 8 + i * 18, sample.slot(armour[i]), pointerX, pointerY, hovered);
        }
        // Sample slot 40 sits at x + 77, y + 62.
        hovered = slot(graphics, font, x + 77, y + 62, sample.slot(40), pointerX, pointerY, hovered);
        for (int i = 0; i < 27; i++) {
            // Sample slots 9 to 35 fill three rows of nine; for example, i = 10 is column 1, row
            // 1, drawn at x + 26, y + 102 from sample slot 19.
            hovered = slot(graphics, font, x + 8 + i % 9 * 18, y + 84 + i / 9 * 18,
                sample.slot(9 + i), pointerX, pointerY, hovered);
        }
        for (int i = 0; i < 9; i++) {
            // Sample slots 0 to 8 form the bottom row at y + 142.
            hovered = slot(graphics, font, x + 8 + i * 18, y + 142, sample.slot(i), pointerX, pointerY, hovered);
        }

        // just past the right edge of the frame
        effects(graphics, x + WIDTH + 2, y, sample.effects());
        return hovered;
    }

    /**
     * A slot as the inventory draws one: the hover highlight, the item and its decorations.
     * Returns the slot's stack when it is hovered, otherwise the hovered stack passed in.
     */
    private static ItemStack slot(GuiGraphicsExtractor graphics, Font font, int left, int top, ReplayTrace.Item stored,
                                  int pointerX, int pointerY, ItemStack hovered) {
        // The pointer test covers a 16 by 16 square. The highlight is drawn before the item, and
        // it also appears on empty slots.
        boolean covered = pointerX >= left && pointerX < left + 16 && pointerY >= top && pointerY < top + 16;
        if (covered) Theme.fill(graphics, left, top, left + 16, top + 16, 0x80FFFFFF);
        // A slot with no stored item, or one that converts to an empty stack, draws nothing more
        // and cannot become the hovered stack.
        if (stored == null) return hovered;
        ItemStack stack = ReplayItems.stackOf(stored);
        if (stack.isEmpty()) return hovered;

        graphics.item(stack, left, top);
        graphics.itemDecorations(font, stack, left, top);
        return covered ? stack : hovered;
    }

    private static void figure(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, String playerName,
                               String playerId, int pointerX, int pointerY) {
        Minecraft client = Minecraft.getInstance();
        // The null check on `wide` alone guards both models, since both are assigned together.
        if (wide == null) {
            wide = new Model.Simple(client.getEntityModels().bakeLayer(ModelLayers.PLAYER), RenderTypes::entityTranslucent);
            slim = new Model.Simple(client.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), RenderTypes::entityTranslucent);
        }
        PlayerSkin skin = PlayerHead.skinOf(playerName, playerId);
        // A slim skin uses the slim model; every other skin type uses the wide one.
        Model.Simple model = skin.model() == PlayerModelType.SLIM ? slim : wide;

        // the head turns towards the pointer
        float mid = (left + right) / 2.0F;
        float eye = (top + bottom) / 2.0F;
        // Angles are in degrees and limited by the arctangent to under 20 times 90. With the
        // pointer 40 pixels left of the window's middle, turn = atan(1) × 20 ≈ 15.7.
        float turn = (float) Math.atan((mid - (float) pointerX) / 40.0F) * 20.0F;
        float tilt = (float) Math.atan((eye - (float) pointerY) / 40.0F) * 20.0F;
        ModelPart head = model.root().getChild("head");
        // The degrees are converted to radians for the model part. The pitch is negated so the
        // head looks up when the pointer is above the eye line.
        head.yRot = turn * (float) (Math.PI / 180.0);
        head.xRot = -tilt * (float) (Math.PI / 180.0);

        graphics.skin(model, skin.body().texturePath(), 28.125F, tilt, -turn, -1.0625F, left, top, right, bottom - 3);
    }

    /**
     * The active effects down the side, each with its background and its sprite; more than five
     * are squeezed to fit the picture's height.
     */
    private static void effects(GuiGraphicsExtractor graphics, int left, int top, List<ReplayTrace.Effect> effects) {
        // Up to five effects are spaced 33 apart. With seven, the gap is (166 − 34) / 6 = 22, so
        // the last background ends at 132 + 32 = 164, within the height.
        int gap = effects.size() > 5 ? (HEIGHT - 34) / (effects.size() - 1) : 33;
        for (ReplayTrace.Effect worn : effects) {
            // effects whose id is not in the registry are skipped
            var id = Identifier.tryParse(worn.id());
            // An unparsable id, or one not in the registry, is skipped without advancing `top`, so
            // skipped effects leave no gap.
            var effect = id == null ? null : BuiltInRegistries.MOB_EFFECT.getValue(id);
            if (effect == null) continue;
            var icon = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
            // Each 32 by 32 background has its 18 by 18 effect sprite inset 7 pixels from the
            // top-left.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, EFFECT_BACKGROUND, left, top, 32, 32);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(icon), left + 7, top + 7, 18, 18);
            top += gap;
        }
    }
}
