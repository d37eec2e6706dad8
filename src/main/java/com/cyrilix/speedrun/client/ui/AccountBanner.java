/*
 * Draws the signed-in player's account as one clickable slab: a framed head, a name over a level
 * bar, a thin divider, rank and points text, and a rank emblem on the right. Each frame reads
 * everything fresh from MojangAuth's identity and AccountXp, and only the hover easing persists
 * between frames. widthFor is the matching measurement a caller can use to size the widget, and
 * rendering lays out left to right with one cursor using the same padding and gap constants. A
 * null or unplaced profile falls back to unranked text and colour.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.game.AccountXp;
import com.cyrilix.speedrun.p2p.MojangAuth;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Your account on one slab: head, name and level bar, then rank and
 * points, then the rank emblem on the right.
 */
public class AccountBanner extends AbstractWidget {

    /**
     * Fixed widget height; the name, level, rank and points rows are drawn at fixed offsets inside
     * these 50 pixels.
     */
    public static final int HEIGHT = 50;

    private static final int PAD = 8;
    private static final int HEAD = 32;
    private static final int GAP = 10;
    private static final int RULE_GAP = 10;

    /** The box the rank badge sits in. */
    private static final int BADGE_BOX = 32;
    /** The floor for the name's column. */
    private static final int LEVEL_MIN = 132;
    /** Scale the name is drawn at. */
    private static final float NAME_SCALE = 1.0f;

    /** Height of the level bar, pixels. */
    private static final int BAR_H = 5;

    /** What opens when you press it. Null means this is a label. */
    private final Runnable onPress;

    /** Eased toward hovered or not, so the face answers the cursor. */
    private float hoverAmount;

    public AccountBanner(int x, int y, int width, Runnable onPress) {
        super(x, y, width, HEIGHT, Component.translatable("cyrilix.title.profile"));
        this.onPress = onPress;
    }

    /**
     * Both lookups return null when there is no identity, and the text helpers treat that as
     * signed out.
     */
    private static String nameOf() {
        MojangAuth.Identity who = MojangAuth.identity();
        return who == null ? null : who.name;
    }

    private static MojangAuth.Profile profileOf() {
        MojangAuth.Identity who = MojangAuth.identity();
        return who == null ? null : who.profile;
    }

    /** The rank name, shown only once placed. */
    public static String rankText(MojangAuth.Profile profile) {
        // Ranks is consulted only for a placed profile.
        if (profile == null || !profile.placed) return "Unranked";
        return Ranks.nameOf(Ranks.displayRank(profile));
    }

    public static String pointsText(MojangAuth.Profile profile) {
        if (profile == null) return "Signed out";
        // For example, 3 games out of 5 placement matches gives "Placements 3/5".
        if (!profile.placed) {
            // In placements we show the progress through them.
            return "Placements " + profile.placementGames + "/" + profile.placementMatches;
        }
        // A null rating reads as 0 Points.
        int rating = profile.rating == null ? 0 : profile.rating.intValue();
        return rating + " Points";
    }

    /**
     * How wide the slab has to be. The width of the name is asked of the
     * nameplate, since a tag is wider than its text.
     */
    public static int widthFor(Font font) {
        String name = nameOf();
        MojangAuth.Profile profile = profileOf();
        int emblem = HEAD;
        // Tag width plus text width, scaled the same way drawName scales them; with no identity a
        // fixed English string is measured.
        int nameWidth = name == null
                ? font.width("Not signed in")
                : Math.round((NameLabel.tagWidthOf(font, NameLabel.of(name), name) + NameLabel.runWidthOf(font, name)) * NAME_SCALE);
        int statsWidth = Math.max(font.width(rankText(profile)), font.width(pointsText(profile)));
        int column = Math.max(nameWidth, LEVEL_MIN);
        // Follows the render cursor: padding, head, gap, name column, a divider with a gap on each
        // side, the wider of rank and points, gap, badge box, padding. With a 60-pixel rank line
        // and the name under the floor this gives 8+32+10+132+10+1+10+60+10+32+8 = 313.
        return PAD + emblem + GAP + column + RULE_GAP + 1 + RULE_GAP + statsWidth + GAP + BADGE_BOX + PAD;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // With partialTick 0.5 each frame covers a quarter of the remaining distance, so hover
        // goes from 0 to 0.25 and then to 0.4375.
        float target = isHoveredOrFocused() ? 1f : 0f;
        hoverAmount += (target - hoverAmount) * Math.min(1f, partialTick * 0.5f);

        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        MojangAuth.Profile profile = profileOf();
        String name = nameOf();
        // Id and colour fall back together, so the head frame, the text and the emblem agree for
        // an unranked player.
        String rankId = profile == null || !profile.placed ? "unranked" : Ranks.displayRank(profile);
        int colour = profile == null || !profile.placed ? 0xFF6E6E6E : Ranks.colorOf(rankId);

        panel(graphics, x, y, w, h, hoverAmount);

        int cursor = x + PAD;
        // The cursor advances by the framed size PlayerHead reports for HEAD, not by HEAD itself.
        int face = PlayerHead.framedSize(HEAD);
        // Centred vertically at (h - face) / 2 below the top.
        PlayerHead.drawFramed(graphics, cursor, y + (h - face) / 2, HEAD, colour);
        cursor += face + GAP;

        // Name and level share one column starting at the same x.
        int nameY = y + 12;
        int levelY = y + 30;
        // The returned width drives the column, so the name has to be drawn before the level bar
        // is sized.
        int nameWidth = drawName(graphics, font, name, cursor, nameY);

        // The column is as wide as the name, but never below LEVEL_MIN.
        int column = Math.max(nameWidth, LEVEL_MIN);
        AccountXp.State state = AccountXp.current(null, null);
        // The bar stretches to the column's right edge, so it ends in line with the column under
        // the name.
        drawLevel(graphics, font, state, cursor, levelY, column);

        // Skips the column and its gap, then draws the one-pixel divider from 8 pixels below the
        // top to 8 above the bottom.
        cursor += column + RULE_GAP;
        Theme.fill(graphics, cursor, y + 8, cursor + 1, y + h - 8, Theme.withAlpha(-1, 51));
        cursor += 1 + RULE_GAP;

        String rank = rankText(profile);
        // Rank and points share the rank colour; the rule under the rank is exactly as wide as the
        // rank text.
        graphics.text(font, Component.literal(rank), cursor, y + 14, colour, true);
        // The small rule under the tier.
        Theme.fill(graphics, cursor, y + 25, cursor + font.width(rank), y + 26, Theme.withAlpha(colour, 102));
        graphics.text(font, Component.literal(pointsText(profile)), cursor, y + 30, colour, true);

        // The emblem, centred in its box at the right edge.
        int emblemX = x + w - PAD - BADGE_BOX / 2;
        // With BADGE_BOX 32 and PAD 8, the emblem's centre sits 24 pixels in from the right edge
        // and halfway down.
        RankEmblem.drawCompact(graphics, emblemX, y + h / 2, rankId, profile != null && profile.placed);
    }

    /**
     * Hover mixes both the fill and the outline toward their second colour by the eased amount.
     */
    private static void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float hover) {
        Theme.roundedBox(graphics, x, y, w, h, 4, Theme.mix(0xFF1E1F22, 0xFF2B2D31, hover));
        Theme.roundedBoxOutline(graphics, x, y, w, h, 4, Theme.mix(0xFF424346, 0xFF8C8D90, hover));
    }

    /**
     * The name with its tag, drawn at NAME_SCALE.
     *
     * Returns how far it ran, for the column to size itself by.
     */
    private int drawName(GuiGraphicsExtractor graphics, Font font, String name, int x, int y) {
        // When signed out, the translated line is moved down 3 pixels and its own width is
        // returned.
        if (name == null) {
            graphics.text(font, Component.translatable("cyrilix.title.signed_out"), x, y + 3, 0xFF6E6E6E, true);
            return font.width(Component.translatable("cyrilix.title.signed_out").getString());
        }

        // Pivot at the nameplate's own origin so the scale keeps it in place.
        Matrix3x2fStack pose = graphics.pose();
        // Push and pop must pair, so the scale does not carry over to the rank, divider and emblem
        // drawn afterwards.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(NAME_SCALE, NAME_SCALE);
        int end = NameLabel.drawTaggedLeft(graphics, font, name, 0, 0, 0xFFF2F2F2);
        pose.popMatrix();
        // drawTaggedLeft's result is in local units from the origin; multiplying by NAME_SCALE
        // converts it to screen pixels, and at 1.0 it is unchanged.
        return Math.round(end * NAME_SCALE);
    }

    /**
     * The account level and a bar showing progress through it.
     */
    private void drawLevel(GuiGraphicsExtractor graphics, Font font, AccountXp.State state,
                           int x, int y, int column) {
        String word = "LVL";
        String number = String.valueOf(state.level());
        int colour = Levels.colorOf(state.level());

        graphics.text(font, Component.literal(word), x, y, Theme.fade(colour, 0.62f), true);
        // The number sits 4 pixels after the label, and the bar starts 7 pixels after the number.
        int numberX = x + font.width(word) + 4;
        graphics.text(font, Component.literal(number), numberX, y, colour, true);

        int track = numberX + font.width(number) + 7;
        int barY = y + 2;
        // The bar never drops below 24 pixels, even when the label and number already reach past
        // the column's edge.
        int spare = Math.max(24, (x + column) - track);

        // The trough is the whole room, always.
        Theme.fill(graphics, track, barY, track + spare, barY + BAR_H, 0xFF101116);
        // The outer rectangle forms a border, and the inner one is inset one pixel on each side.
        Theme.fill(graphics, track + 1, barY + 1, track + spare - 1, barY + BAR_H - 1, 0xFF454A57);
        // The fill is sized inside the border: spare 100 at progress 0.5 gives round(98 × 0.5) =
        // 49 pixels.
        int want = Math.round((spare - 2) * state.progress());
        // Skipped at zero, so an empty level draws no sliver.
        if (want > 0) {
            Theme.fill(graphics, track + 1, barY + 1, track + 1 + want, barY + BAR_H - 1, colour);
        }

    }

    /**
     * An inactive widget ignores the click; with no handler the banner plays the nothing-happened
     * cue and no click sound.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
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
