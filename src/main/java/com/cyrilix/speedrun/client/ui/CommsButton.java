/*
 * A fixed 44-pixel-wide panel button that draws one of four content forms, checked in order: an
 * art texture, a text glyph, a vanilla icon alone, or an icon with a caption. Around that content
 * it adds a hover wash, a red waiting-count pip and an optional pulse ring. Which form appears
 * depends on whether the constructor used set art, glyph or icon, and on whether the caption is
 * empty. The count comes from an IntSupplier read every frame. frame is a separate static helper
 * that draws a rounded panel split into equal cells by faint dividers.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.client.Cues;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A panel button showing an icon, art or glyph, an optional caption, and a waiting-count pip. */
public class CommsButton extends AbstractWidget {

    public static final int WIDTH = 44;

    private final VanillaIcon.Kind icon;
    private final Identifier art;
    private final int artSize;
    private final Component caption;
    private final IntSupplier waiting;
    private final Runnable onPress;
    private float hoverAmount;
    /**
     * Null unless pulsing is called; pulsing returns this so it can be chained onto the
     * constructor.
     */
    private BooleanSupplier pulse;

    public CommsButton pulsing(BooleanSupplier when) {
        this.pulse = when;
        return this;
    }

    public CommsButton(int x, int y, int height,
                       VanillaIcon.Kind icon, Component caption,
                       IntSupplier waiting, Runnable onPress) {
        // The caption also becomes the widget message used for narration.
        super(x, y, WIDTH, height, caption);
        this.icon = icon;
        this.caption = caption;
        this.art = null;
        this.artSize = 0;
        this.waiting = waiting;
        this.onPress = onPress;
    }

    /**
     * Defaults to 16; only the iconBox constructor changes it, and it is read only when the
     * caption is empty.
     */
    private int iconBox = 16;

    private Component glyph;

    private int glyphColour;

    public CommsButton(int x, int y, int height,
                       Component glyph, int glyphColour, Component caption,
                       IntSupplier waiting, Runnable onPress) {
        // Delegates with a null icon; the glyph set afterwards is drawn because the glyph branch
        // is checked before the icon branches.
        this(x, y, height, (VanillaIcon.Kind) null, caption, waiting, onPress);
        this.glyph = glyph;
        this.glyphColour = glyphColour;
    }

    public CommsButton(int x, int y, int height,
                       Identifier art, int artSize, Component tooltip, Component caption,
                       IntSupplier waiting, Runnable onPress) {
        // Here the tooltip, not the caption, becomes the widget message, so narration reads the
        // tooltip.
        super(x, y, WIDTH, height, tooltip);
        this.icon = null;
        this.caption = caption;
        this.art = art;
        this.artSize = artSize;
        this.waiting = waiting;
        this.onPress = onPress;
    }

    public CommsButton(int x, int y, int height,
                       VanillaIcon.Kind icon, int iconBox,
                       Component tooltip, IntSupplier waiting, Runnable onPress) {
        super(x, y, WIDTH, height, tooltip);
        this.icon = icon;
        this.iconBox = iconBox;
        this.caption = Component.empty();
        this.art = null;
        this.artSize = 0;
        this.waiting = waiting;
        this.onPress = onPress;
    }

    public CommsButton(int x, int y, int height,
                       Identifier art, int artSize, Component tooltip,
                       IntSupplier waiting, Runnable onPress) {
        super(x, y, WIDTH, height, tooltip);
        this.icon = null;
        this.caption = Component.empty();
        this.art = art;
        this.artSize = artSize;
        this.waiting = waiting;
        this.onPress = onPress;
    }

    public static void frame(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int cells) {
        Theme.roundedBox(graphics, x, y, width, height, 4, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, x, y, width, height, 4, 0xFF424346);
        for (int cell = 1; cell < cells; cell++) {
            // Divider positions round the cell fraction; e.g. width 130 with 3 cells puts dividers
            // at x+43 and x+87.
            int at = x + Math.round(width * ((float) cell / cells));
            Theme.fill(graphics, at, y + 5, at + 1, y + height - 5, Theme.withAlpha(0xFFFFFFFF, 0x26));
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        float target = this.isHoveredOrFocused() ? 1f : 0f;
        // Same easing as Chip but at 0.5 per tick instead of 0.6.
        hoverAmount += (target - hoverAmount) * Math.min(1f, partialTick * 0.5f);

        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), width = getWidth(), height = getHeight();
        // Skips the wash until the hover amount is visibly above zero.
        if (hoverAmount > 0.01f) {
            Theme.fill(graphics, x + 2, y + 3, x + width - 2, y + height - 3,
                    Theme.withAlpha(0xFF5AA9F0, (int) (hoverAmount * 0x28)));
        }
        boolean worded = !caption.getString().isEmpty();
        if (art != null) {
            // With a caption the art sits 3 pixels below the top to leave room for the words;
            // without one it is centred vertically.
            int top = worded ? y + 3 : y + (height - artSize) / 2;
            graphics.blit(RenderPipelines.GUI_TEXTURED, art,
                    x + (width - artSize) / 2, top, 0f, 0f,
                    artSize, artSize, artSize, artSize, 0xFFFFFFFF);
            if (worded) {
                word(graphics, font, caption, x + width / 2, y + height - 16,
                        Theme.mix(0xFF6E6E6E, 0xFFF2F2F2, hoverAmount));
            }
        } else if (glyph != null) {
            // The glyph is drawn at scale 2 with a shadow and raised 6 pixels above the middle,
            // matching the icon-with-caption form so the caption fits below.
            BigText.draw(graphics, font, glyph,
                    x + width / 2 - (BigText.width(font, glyph, 2) - 2) / 2,
                    y + height / 2 - 6 - BigText.height(2) / 2 + 1,
                    glyphColour, 2, 0);
            word(graphics, font, caption, x + width / 2, y + height - 16,
                    Theme.mix(0xFF6E6E6E, 0xFFF2F2F2, hoverAmount));
        } else if (caption.getString().isEmpty()) {
            VanillaIcon.draw(graphics, icon, x + width / 2, y + height / 2, iconBox);
        } else {
            // The icon is raised 6 pixels and fixed at 16 so the caption line, 16 pixels above the
            // bottom, stays clear.
            VanillaIcon.draw(graphics, icon, x + width / 2, y + height / 2 - 6, 16);
            word(graphics, font, caption, x + width / 2, y + height - 16,
                    Theme.mix(0xFF6E6E6E, 0xFFF2F2F2, hoverAmount));
        }
        drawPip(graphics, font, x + width, y);
        if (pulse != null && pulse.getAsBoolean()) {
            Pulse.around(graphics, x + 1, y + 1, width - 2, height - 2, 4);
        }
    }

    private static void word(GuiGraphicsExtractor graphics, Font font, Component text, int cx, int y, int colour) {
        // Centres on cx using the text width minus one, then draws with a shadow.
        graphics.text(font, text, cx - (font.width(text) - 1) / 2, y, colour, true);
    }

    private void drawPip(GuiGraphicsExtractor graphics, Font font, int right, int y) {
        // A null supplier counts as zero, and zero or a negative count hides the pip.
        int count = waiting == null ? 0 : waiting.getAsInt();
        if (count <= 0) {
            return;
        }
        // Counts above 9 show "9+" so the pip stays narrow; its width is the text width plus 6,
        // and it sits 3 pixels in from the right edge.
        String text = count > 9 ? "9+" : String.valueOf(count);
        int width = font.width(text) + 6;
        int x = right - width - 3;
        Theme.roundedBox(graphics, x, y + 3, width, 10, 2, 0xFFD03A2C);
        graphics.centeredText(font, Component.literal(text), x + width / 2, y + 4, 0xFFFFFFFF);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (!this.active) {
            return;
        }
        // An active button with no handler still answers the click with a cue instead of silence,
        // unlike Chip.
        if (onPress == null) {
            Cues.nothingHappened();
            return;
        }
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        this.defaultButtonNarrationText(narration);
    }
}
