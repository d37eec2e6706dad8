/*
 * Draws a fixed-height clickable panel with a 32-pixel icon in a 48-pixel column on one side, an
 * optional divider, and a centred title with an optional multi-line note. The note, its tint and
 * its dot are suppliers read every frame, so the text can change without rebuilding the widget.
 * The chained setters configure it after construction; fit() records the width and anchor edge the
 * widget has when it is called. After that, every frame re-measures the text and moves the card so
 * the anchored edge stays fixed.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.client.Cues;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A small clickable panel with an icon on its outer side, a title and an
 * optional note underneath.
 */
public class AccountTile extends AbstractWidget {

    public static final int WIDTH = 132;
    /** High enough that two lines fit with room above and below. */
    public static final int HEIGHT = 46;

    /** Width of the column the icon sits in. */
    private static final int ICON_COLUMN = 48;

    /**
     * Which end of the screen this card lives at. The icon sits on the
     * outside, and a fitted card keeps that outer edge in place.
     */
    public enum Facing { RIGHT, LEFT }

    private final VanillaIcon.Kind icon;
    private final int accent;
    private final Runnable onPress;
    private final Facing facing;
    /**
     * Null means the tile shows only its title, centred vertically.
     */
    private final Supplier<Component> note;
    /** Colour for the note, overriding the default grey. Read once a frame. */
    private IntSupplier noteTint;
    /** Colour of a leading mark painted before the first line of the note. */
    private IntSupplier noteDot;
    /**
     * Eased toward 1 while hovered or focused and toward 0 otherwise.
     */
    private float hoverAmount;
    /** Whether the rule between icon and text is drawn. */
    private boolean rule = true;
    /** The anchored edge and the widest the card may grow; set by fit(). */
    private int fitEdge, fitMax;
    /** Air between the text and the card's far edge when fitted. */
    private static final int FIT_EDGE_AIR = 12;
    /** Air between the icon column and the text when fitted. */
    private static final int FIT_ICON_AIR = 4;

    public AccountTile(int x, int y, int width, Facing facing, Component title, Supplier<Component> note,
                       VanillaIcon.Kind icon, int accent, Runnable onPress) {
        super(x, y, width, HEIGHT, title);
        this.facing = facing;
        this.note = note;
        this.icon = icon;
        this.accent = accent;
        this.onPress = onPress;
    }

    /** Colour the note with the given tint. */
    public AccountTile noteTint(IntSupplier tint) {
        this.noteTint = tint;
        return this;
    }

    /** A small coloured mark painted before the first line of the note. */
    public AccountTile noteDot(IntSupplier dot) {
        this.noteDot = dot;
        return this;
    }

    /** Don't draw the rule between icon and text. */
    public AccountTile noRule() {
        rule = false;
        return this;
    }

    /** This tile shrinks to hold what it says, up to its current width,
     *  keeping the edge it is anchored on in place. */
    public AccountTile fit() {
        // Both values stay zero until fit() runs, and fitMax > 0 is what switches rendering into
        // fitted mode.
        fitMax = getWidth();
        // LEFT keeps the right edge fixed and RIGHT keeps the left edge, so a fitted LEFT card
        // narrows toward its right side.
        fitEdge = facing == Facing.LEFT ? getX() + getWidth() : getX();
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        float target = isHoveredOrFocused() ? 1f : 0f;
        hoverAmount += (target - hoverAmount) * Math.min(1f, partialTick * 0.5f);

        float lit = hoverAmount;
        Font font = Minecraft.getInstance().font;
        Component says = note == null ? null : note.get();
        // A dot value of 0 means no mark, so 0 is never painted as a mark colour.
        int dot = noteDot == null ? 0 : noteDot.getAsInt();

        // Our own width, before it is read or painted.
        if (fitMax > 0) fitTo(font, says, dot);

        // Position and width are read only after fitTo, which may have moved and resized the
        // widget this frame.
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        Theme.roundedBox(graphics, x, y, w, h, 4, Theme.mix(0xFF1E1F22, 0xFF2B2D31, lit));
        int edge = Theme.mix(0xFF424346, 0xFF8C8D90, lit);
        Theme.roundedBoxOutline(graphics, x, y, w, h, 4, edge);

        // For LEFT the icon is centred 24 pixels from the left edge, half the icon column; for
        // RIGHT it is 24 from the right edge.
        boolean left = facing == Facing.LEFT;
        // The icon sits on the outer side of the card.
        int iconCx = left ? x + 24 : x + w - 24;

        // A rule between the icon and the words.
        int ruleX = left ? x + ICON_COLUMN : x + w - ICON_COLUMN;
        if (rule) {
            Theme.fill(graphics, ruleX, y + 7, ruleX + 1, y + h - 7, edge);
        }

        // At full hover the title moves 35 percent of the way from the accent toward the light
        // colour.
        int titleColor = Theme.mix(accent, 0xFFF2F2F2, lit * 0.35f);
        // A tint replaces the hover mix entirely, so a tinted note does not brighten on hover.
        int noteColor = noteTint != null ? noteTint.getAsInt() : Theme.mix(0xFFAAAAAA, 0xFFF2F2F2, lit);

        // The text is centred in the span between the rule and the card's
        // far edge; a fitted card uses its fixed margins instead.
        int textLeft = fitMax > 0 ? (left ? ruleX + FIT_ICON_AIR : x + FIT_EDGE_AIR)
                : (left ? ruleX + 1 : x) + 9;
        // The text span runs between the rule and the far edge. Unfitted, a RIGHT card at x 0 and
        // width 132 puts the rule at 84, the span at 9..75 and the centre at 42; fitted cards use
        // 4 pixels beside the rule and 12 at the edge.
        int right = fitMax > 0 ? (left ? x + w - FIT_EDGE_AIR : ruleX - FIT_ICON_AIR)
                : (left ? x + w : ruleX) - 9;
        int cx = (textLeft + right) / 2;

        if (says == null) {
            graphics.centeredText(font, getMessage(), cx, y + (h - 8) / 2, titleColor);
        } else {
            String[] lines = says.getString().split("\n");
            // Title and note lines spread evenly; tighter when there are
            // more than two rows.
            int block = 1 + lines.length;
            // With one note line there are two rows 14 apart plus an 8-pixel line, 22 in all, so
            // the title sits 12 below the top of a 46-pixel tile; two note lines use step 12 and
            // start 7 down.
            int step = block <= 2 ? 14 : 12;
            int top = y + (h - (step * (block - 1) + 8)) / 2;
            graphics.centeredText(font, getMessage(), cx, top, titleColor);
            for (int i = 0; i < lines.length; i++) {
                // The 7 is the 3-pixel mark plus 4 pixels of gap, and it is counted into the width
                // being centred.
                if (dot != 0 && i == 0) {
                    // Mark and first line are centred together as one.
                    int lx = cx - (7 + font.width(lines[i])) / 2;
                    // The mark is 3 pixels square and sits 2 pixels below the first note line's
                    // top.
                    Theme.fill(graphics, lx, top + step + 2, lx + 3, top + step + 5, dot);
                    graphics.text(font, Component.literal(lines[i]), lx + 7, top + step * (i + 1), noteColor, true);
                } else {
                    graphics.centeredText(font, Component.literal(lines[i]), cx, top + step * (i + 1), noteColor);
                }
            }
        }

        // Drawn last, so the icon lies over the panel and the rule.
        VanillaIcon.draw(graphics, icon, iconCx, y + h / 2, 32);
    }

    /**
     * Sizes the card to its widest line, keeping the anchored edge in place.
     */
    private void fitTo(Font font, Component says, int dot) {
        int words = font.width(getMessage());
        if (says != null) {
            String[] lines = says.getString().split("\n");
            for (int i = 0; i < lines.length; i++) {
                // The first line counts the mark's 7 pixels when a dot is shown, matching how it
                // is drawn.
                words = Math.max(words, font.width(lines[i]) + (dot != 0 && i == 0 ? 7 : 0));
            }
        }
        // Never wider than the width recorded by fit(); widest text of 60 gives 48+4+60+12 = 124.
        int w = Math.min(fitMax, ICON_COLUMN + FIT_ICON_AIR + words + FIT_EDGE_AIR);
        setWidth(w);
        // Recomputing X from the fixed edge every frame keeps that edge in place as the width
        // changes.
        setX(facing == Facing.LEFT ? fitEdge - w : fitEdge);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // An inactive tile ignores the click; with no handler it plays the cue, otherwise the
        // click sound plays and then the handler runs.
        if (!active) return;
        if (onPress == null) {
            // Nothing to open: give the "nothing happened" cue instead.
            Cues.nothingHappened();
            return;
        }
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
