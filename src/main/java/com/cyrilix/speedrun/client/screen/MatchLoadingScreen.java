/*
 * Draws the takeover screen that covers the game while a match world loads, driven by timestamps
 * read from LoadingTakeover each frame. drawScaled splits the timeline into phases: a black veil
 * fading over the covered menu, then the ground image, the layout for the match kind, the footer
 * and the rising and exit veils, and finally only a lifting black veil once the black point
 * passes. Player cards come from LoadingTakeover.cards() and share one drop animation (lift) and
 * one card builder (racer), which stacks the badge column, header, divider band and clip box. The
 * screen holds two pieces of state across frames: the covered menu, released after the fade, and
 * the wall-clock moment the real background first appeared.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.LoadingTakeover;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.Placements;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.RankEmblem;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.media.MediaClips;
import com.cyrilix.speedrun.media.MediaImages;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Wardrobe;
import com.cyrilix.speedrun.session.Session;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The full-screen loading takeover shown while a match world loads: facing versus cards
 * for ranked and public matches, a single card for solo, a name grid for private lobbies
 * and a plain title for practice, all over one shared background and a progress footer.
 */
public class MatchLoadingScreen extends CyrilixScreen {
    /**
     * Fallback background, drawn by ground when the match's own background image cannot be
     * stretched over the window.
     */
    private static final Identifier PLATE = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/loading_default.png");
    /**
     * Pixel size of PLATE, passed to blit as both the source region and the texture size, so the
     * whole image stretches across the window.
     */
    private static final int PLATE_W = 216, PLATE_H = 120;
    /** Neutral grey tint over the background image. */
    private static final int PLATE_TINT = 0xFFA6A6A6;
    /** Colour of the shutter bars that close over the clip box. */
    private static final int SHUTTER = Theme.mix(0xFF141822, 0xFF000000, 0.42f);
    /** In-box background behind the clip. */
    private static final int CLIP_FILL = 0xFF050608;

    // ── reference frame (a normal window) ──────────────────────────────
    private static final float REF_H = 563f;
    /** Reference widths the layout is scaled against. */
    private static final float REF_W_VERSUS = 1018f, REF_W_SOLO = 620f;
    /** Clip box side at reference size. */
    private static final float CLIP_REF = 240f;
    /**
     * Inner card padding at reference size; frame scales it and never lets it drop below 3px.
     */
    private static final float PAD_REF = 10f;
    /** Horizontal gap between the versus centre and each card, at reference size. */
    private static final float INNER_REF = 71f;
    /** Vertical offset of each versus card from the centre, at reference size. */
    private static final float STAGGER_REF = 44f;
    /** Size of the VS mark at reference size. */
    private static final float VS_SCALE_REF = 7.5f;
    /** Emblem tile size in the card header. */
    private static final int MINI = 26;
    /** Badge column: cell size, spacing, padding and head size. */
    private static final int CELL = 34, CELL_GAP = 4, COLUMN_PAD = 5, HEAD = 24,
            COLUMN_W = CELL + COLUMN_PAD * 2;
    /** Height of the column's head section, above the rule. */
    private static final int HEAD_SECTION = 34;
    /** Card header. */
    private static final int HEADER = 40, BAND = 12;
    /** Name scale bounds: up to 1.5x, down to 0.5x when crowded. */
    private static final float NAME_SCALE = 1.5f, NAME_MIN = 0.5f;
    /** Space reserved under the stack for the footer. */
    private static final int FOOTER_ROOM = 34;
    /** How long the dark ground takes to lift off the background once it is shown. */
    private static final long GROUND_FADE_MS = 250L;
    /** How long the dark ground waits for the match background before falling back to the default plate. */
    private static final long GROUND_WAIT_MS = 5_000L;
    /**
     * Near-black used both as the solid ground while waiting for the background and as the overlay
     * that then fades off it.
     */
    private static final int GROUND_DARK = 0xFF0A0B0F;
    /** At most this many badges per column. */
    private static final int MAX_BADGES = 4;
    /** Card corner radius. */
    private static final int CARD_R = 5;

    /** When the background was first shown; 0 = not yet. */
    private long groundSince;
    /** The menu rendering under the takeover during the fade — null once gone. */
    private Screen behind;
    /** How long the impact shake runs (ms). */
    private static final long SHAKE_MS = 280L;
    /** How long the white impact flash takes to fade. */
    private static final long FLASH_MS = 160L;
    /** How long the impact ring and debris animate (ms). */
    private static final long DEBRIS_MS = 520L;

    /**
     * With no covered menu, drawScaled draws a fully black veil for the whole menu-fade period
     * instead of fading.
     */
    public MatchLoadingScreen() { this(null); }

    /** With the menu it covers, which keeps rendering underneath until the fade finishes. */
    public MatchLoadingScreen(Screen behind) {
        // The title is a translation key; the screen never draws it as text.
        super(Component.translatable("cyrilix.screen.match_loading"));
        // Kept only until the menu fade ends or the menu throws; drawScaled and extractBackground
        // both clear it.
        this.behind = behind;
    }

    /**
     * Escape does not dismiss the takeover.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }

    /**
     * Not a pause screen, so opening it does not pause the game.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** All input is swallowed while loading. */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returning true marks every click as handled, so nothing reacts to it.
        return true;
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // Key presses are swallowed the same way, Escape included.
        return true;
    }

    /** While the menu fade runs, the covered menu is rendered as the background. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) {
        // Read into a local because the catch below may clear the field partway through.
        Screen menu = behind;
        // Only inside the menu-fade window; after it, drawScaled clears behind and the normal
        // background is used.
        if (menu != null && LoadingTakeover.coverNow() < LoadingTakeover.menuFadeMs()) {
            try {
                // The mouse is passed as -1,-1 so the covered menu shows no hover state.
                menu.extractBackground(graphics, -1, -1, partialTick);
                // A new layer, so the menu's own contents draw over its background.
                graphics.nextStratum();
                menu.extractRenderState(graphics, -1, -1, partialTick);
            } catch (RuntimeException ignored) {
                behind = null; // a failing menu is dropped; the veil covers from then on
            }
            // The normal background is skipped; the covered menu stands in for it.
            return;
        }
        // Reached after the fade, with no menu, or once a failing menu has been dropped.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Two clocks drive the frame: cover counts from when the takeover arrived and now is the
     * sequence clock. Order matters: ground, mode layout and footer are drawn first, then the
     * rising and exit veils on top of all of them.
     */
    @Override protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        long cover = LoadingTakeover.coverNow(); // since the cover arrived
        long now = LoadingTakeover.now();        // the sequence clock
        // Copied to locals since they are passed to every helper.
        int width = this.width, height = this.height;

        // Every cover-based threshold below is measured from this fade length.
        long menuFade = LoadingTakeover.menuFadeMs();
        // Example with a menu behind, menuFade 500 and cover 250: easeIn(0.5) = 0.125, so the veil
        // alpha is 32 of 255 and the menu is still mostly visible.
        if (cover < menuFade) {
            // The menu fades to black; without a menu behind, the screen is fully black.
            float gone = behind == null ? 1f : easeIn((float) cover / menuFade);
            veil(graphics, width, height, gone);
            return;
        }
        // Past the fade the covered menu is released for good, so extractBackground falls back to
        // the normal background.
        behind = null;
        long blackAt = LoadingTakeover.blackAt();
        // Example: 400ms past blackAt, held = 0.5, easeOut gives 0.875, so the veil is at 0.125,
        // about alpha 32, and the veil lifts quickly at first.
        if (now >= blackAt) {
            // Past the black point only a lifting black veil is drawn.
            float held = clamp((now - blackAt) / 800f);
            veil(graphics, width, height, 1f - easeOut(held));
            return;
        }

        // The ground takes the cover clock because its wait limit counts from when the cover
        // arrived.
        ground(graphics, width, height, cover);
        // Each kind draws its own centre content over the same ground.
        switch (LoadingTakeover.kind()) {
            case RANKED, PUBLIC -> versus(graphics, width, height, now);
            case SOLO -> solo(graphics, width, height, now);
            case PRIVATE -> grid(graphics, width, height, now);
            case PRACTICE -> practice(graphics, width, height);
            // Any other kind shows only the ground and footer.
            default -> {}
        }
        // The footer also runs on the cover clock, so its dots and bar start when the cover
        // arrives, not when the sequence does.
        footer(graphics, width, height, cover);

        // The stack rises out of black after the menu fade.
        long rising = cover - menuFade;
        // At rising 0 the veil is fully black, matching the end of the menu fade; at 200ms
        // easeOut(0.5) leaves 0.125 of it.
        if (rising < 400) veil(graphics, width, height, 1f - easeOut(rising / 400f));

        // Exit: fade back to black once the exit time is reached.
        long exitAt = LoadingTakeover.exitAt();
        // A negative exitAt means no exit has been set, so no exit veil is drawn.
        if (exitAt >= 0 && now >= exitAt) {
            // The exit veil reaches full black 800ms after exitAt.
            float out = clamp((now - exitAt) / 800f);
            veil(graphics, width, height, easeIn(out));
        }
    }

    /** One full-screen black tint — a zero alpha draws nothing. */
    private static void veil(GuiGraphicsExtractor graphics, int width, int height, float alpha) {
        // Alpha is clamped before scaling, so values outside 0..1 give 0 or 255.
        int px = Math.round(255f * clamp(alpha));
        // Skipped at zero so a finished fade adds no draw call.
        if (px > 0) Theme.fill(graphics, 0, 0, width, height, Theme.withAlpha(0xFF000000, px));
    }

    /** The ground under everything: the match's background image, or the default plate when
     *  there is none or it failed. Outside practice, a dark ground holds for up to
     *  GROUND_WAIT_MS while the background is unknown or still loading. */
    private void ground(GuiGraphicsExtractor graphics, int width, int height, long cover) {
        // Media id of the match background; it may be null or empty when the match has none.
        String worn = Cosmetics.mediaOf(Session.matchBackground());
        // Called every frame, before the readiness checks below read the image's state.
        MediaImages.prepare(worn);
        // Practice never waits, and nothing waits past GROUND_WAIT_MS of cover time. Before that,
        // the dark ground holds while the session has not yet learned the background, or while a
        // non-empty background id is neither ready nor failed.
        boolean waiting = LoadingTakeover.kind() != LoadingTakeover.Kind.PRACTICE
                && cover < GROUND_WAIT_MS
                && (!Session.matchBackgroundKnown()
                || (worn != null && !worn.isEmpty() && !MediaImages.isReady(worn) && !MediaImages.failed(worn)));
        // The dark ground still gets the vignette, so the edges look the same once the image
        // appears.
        if (waiting) {
            Theme.fill(graphics, 0, 0, width, height, GROUND_DARK);
            vignette(graphics, width, height);
            return;
        }
        // Set on the first frame the real ground shows, on the wall clock rather than the sequence
        // clock; the lift-off fade below measures from it.
        if (groundSince == 0) groundSince = System.currentTimeMillis();
        // A false return from stretch (no id, not ready or failed) draws the plate instead, with
        // the same tint.
        if (!MediaImages.stretch(graphics, worn, 0, 0, width, height, PLATE_TINT))
            graphics.blit(RenderPipelines.GUI_TEXTURED, PLATE, 0, 0, 0f, 0f, width, height,
                    PLATE_W, PLATE_H, PLATE_W, PLATE_H, PLATE_TINT);
        // Drawn over the image, so the darkened edges sit on top of the background.
        vignette(graphics, width, height);

        // Once the stack has risen, the dark ground lifts off the background.
        if (cover > LoadingTakeover.menuFadeMs() + 400) {
            float e = clamp((System.currentTimeMillis() - groundSince) / (float) GROUND_FADE_MS);
            int dark = Math.round(255 * (1f - easeOut(e)));
            if (dark > 0) Theme.fill(graphics, 0, 0, width, height, Theme.withAlpha(GROUND_DARK, dark));
        }
    }

    /** Darkens the window edges in 2px bands fading towards the centre; the bottom edge is
     *  darkest, the sides lightest. */
    private static void vignette(GuiGraphicsExtractor graphics, int width, int height) {
        // 26 bands of 2px each form a 52px border; fade runs from 26 at the edge down to 1. At the
        // outermost band the alpha is 42 at the top, 49 at the bottom and 29 at each side, and
        // corners stack where the bands overlap.
        for (int i = 0; i < 26; i++) {
            int fade = 26 - i;
            Theme.fill(graphics, 0, i * 2, width, i * 2 + 2, Theme.withAlpha(0xFF000000, Math.round(fade * 1.6f)));
            Theme.fill(graphics, 0, height - i * 2 - 2, width, height - i * 2, Theme.withAlpha(0xFF000000, Math.round(fade * 1.9f)));
            Theme.fill(graphics, i * 2, 0, i * 2 + 2, height, Theme.withAlpha(0xFF000000, Math.round(fade * 1.1f)));
            Theme.fill(graphics, width - i * 2 - 2, 0, width - i * 2, height, Theme.withAlpha(0xFF000000, Math.round(fade * 1.1f)));
        }
    }

    /** Bottom strip, all modes: a centred status line with animated dots and a full-width
     *  progress bar under it, with a pulsing tail while not full. */
    private void footer(GuiGraphicsExtractor graphics, int width, int height, long now) {
        // Here now is the cover time handed in by drawScaled; the footer stays hidden for its
        // first 230ms.
        if (now < 230L) return;
        String text; int color; float progress;
        // GO takes priority over everything: green text and a full bar.
        if (LoadingTakeover.goArrived()) {
            text = "GET READY"; color = 0xFF5FD35F; progress = 1f;
        } else if (!LoadingTakeover.hasSequence()) {
            text = "LOADING WORLD"; color = 0xFFAAAAAA;
            // Without a sequence the bar creeps to 75% over 12s; at 6s it sits at 37.5%.
            progress = 0.75f * clamp(now / 12_000f);
        } else {
            // Names of players still loading; when the list is empty the plain loading text is
            // used.
            List<String> waiting = Session.stillLoading();
            // With a sequence the bar reaches 90% over 8s; only GO fills it.
            progress = 0.9f * clamp(now / 8_000f);
            if (!waiting.isEmpty()) {
                // Up to two names are joined with a comma and upper-cased; three or more become a
                // count, such as "WAITING FOR 3 PLAYERS".
                String who = waiting.size() > 2
                        ? waiting.size() + " PLAYERS"
                        : String.join(", ", waiting).toUpperCase(Locale.ROOT);
                text = "WAITING FOR " + who; color = 0xFFE8C34A;
            } else {
                text = "LOADING WORLD"; color = 0xFFAAAAAA;
            }
        }
        // Cycles 1, 2, 3 dots every 380ms; at 800ms, 800/380 = 2 and 2 % 3 = 2, so three dots.
        int n = 1 + (int) ((now / 380) % 3);
        String line = text + ".".repeat(n);
        graphics.centeredText(font, Component.literal(line), width / 2, height - 24, color);
        // Dark track across the full width, under the coloured fill.
        Theme.fill(graphics, 0, height - 4, width, height, Theme.withAlpha(0xFF000000, 170));
        // Fill width in whole pixels; progress is clamped so it never passes the window edge.
        int filled = Math.round(width * clamp(progress));
        Theme.fill(graphics, 0, height - 4, filled, height, Theme.withAlpha(color, 238));
        // The pulsing tail is drawn only while the bar is not full. Its length swings between 0
        // and 26px on a sine of about 1.6s period and is cut off at the window edge.
        if (progress < 1f) {
            float shimmer = 0.5f + 0.5f * (float) Math.sin(now / 260.0);
            int sh = Math.round(26 * shimmer);
            Theme.fill(graphics, filled, height - 4, Math.min(width, filled + sh), height, Theme.withAlpha(color, 85));
        }
    }

    // ── RANKED / PUBLIC: the versus cards ───────────────────────────────

    /** The card layout for one reference width, scaled uniformly to fit the window. */
    private record Frame(float s, int pad, int clip, int cardW, int cardH, int gap) {
        /** Badge column height for the given number of badges. */
        static int columnH(int badges) {
            // A column with no badges is just the head section, with no rule or padding below it.
            if (badges <= 0) return HEAD_SECTION;
            // Example for 4 badges: 34 + 10 + 136 + 12 = 192px.
            return HEAD_SECTION + COLUMN_PAD * 2 + badges * CELL + (badges - 1) * CELL_GAP;
        }

        /** Column + gap + card. */
        int groupW() { return COLUMN_W + gap + cardW; }
    }

    /**
     * Picks one uniform scale s so that the reference layout fits both the window size and the
     * height left after header, band and footer, then derives pixel sizes from it.
     */
    private static Frame frame(int width, int height, float refW, float stagger) {
        // Header and band keep a fixed pixel height and are not scaled.
        int fixed = HEADER + BAND;
        // Height a card needs at reference scale, plus room for the stagger on both sides.
        float needs = CLIP_REF + PAD_REF * 2f + PAD_REF / 3f + stagger * 2f;
        // In a 1018×563 window s is 1; the height check below then gives (563 − 52 − 34 − 8) /
        // 351.3 ≈ 1.33, so s stays 1.
        float s = Math.min(width / refW, height / REF_H);
        s = Math.min(s, (height - fixed - FOOTER_ROOM - 8) / needs);
        // Floor of 0.2 so tiny windows still get a usable layout.
        s = Math.max(0.2f, s);
        // At s = 1: pad 10 and clip 240, so cardW 260 and cardH 52 + 10 + 240 + 10 + 3 = 315.
        int pad = Math.max(3, Math.round(PAD_REF * s));
        int clip = Math.max(24, Math.round(CLIP_REF * s));
        // Cards are never narrower than 120px. At s = 0.3, pad 3 and clip 72 give a minimum width
        // of 78, so the card becomes 120 wide and the clip grows to 114.
        int cardW = Math.max(clip + pad * 2, 120);
        clip = cardW - pad * 2; // the clip box fills the card width
        int cardH = fixed + pad + clip + pad + Math.round(pad / 3f);
        // A card is at least as tall as a full badge column (192px), so the column never outgrows
        // it.
        cardH = Math.max(cardH, Frame.columnH(MAX_BADGES));
        // The column-to-card gap matches the padding, with at least 3px.
        return new Frame(s, pad, clip, cardW, cardH, Math.max(3, pad));
    }

    /** Two cards either side of the centre, staggered vertically, with the VS mark between
     *  them, a screen shake and a white flash on impact. */
    private void versus(GuiGraphicsExtractor graphics, int width, int height, long now) {
        // Ranked controls whether the header shows rank emblems and the divider shows rating.
        boolean ranked = LoadingTakeover.kind() == LoadingTakeover.Kind.RANKED;
        Frame f = frame(width, height, REF_W_VERSUS, STAGGER_REF);
        int midX = width / 2;
        // Vertical centre of the space above the footer, nudged down 6px.
        int midY = (height - FOOTER_ROOM) / 2 + 6;
        // Scaled distances: areaLeft from the centre to each card, areaGap for the vertical
        // stagger.
        int areaLeft = Math.round(INNER_REF * f.s());
        int areaGap = Math.round(STAGGER_REF * f.s());

        // Nothing is drawn without a sequence; the frame computed above is not used in that case.
        if (!LoadingTakeover.hasSequence()) return;
        // When the VS mark was lifted in; negative until then.
        long lifted = LoadingTakeover.versusAt();
        // Impact lands when the VS mark finishes dropping; negative = not yet.
        long impact = 230L;
        // Example: lifted 1000, now 1300 gives impactAge 70, inside both the shake and the flash
        // windows.
        long impactAge = lifted < 0 ? -1 : now - lifted - impact;
        // The pushed matrix keeps the shake on the cards and mark only; the flash is drawn after
        // the pop, so it does not move.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // The shake is only applied during its first SHAKE_MS after impact.
            if (impactAge >= 0 && impactAge < SHAKE_MS) {
                float shx = shake(impactAge, 0), shy = shake(impactAge, 1);
                pose.translate(shx, shy);
            }
            // Cards are placed by their index, not by list order.
            for (LoadingTakeover.Card card : LoadingTakeover.cards()) {
                // Cards before their drop time are skipped.
                Integer lift = lift(card, now, height);
                if (lift == null) continue;
                boolean host = card.index == 0; // the first card sits left and higher
                // The left card's right edge sits areaLeft left of centre; the right card starts
                // areaLeft right of centre.
                int cardX = host ? midX - areaLeft - f.cardW() : midX + areaLeft;
                // The host card is centred areaGap above midY and the other areaGap below it.
                int natY = host ? midY - areaGap - f.cardH() / 2 : midY + areaGap - f.cardH() / 2;
                // The left card drops in from above, the right one rises from below.
                int y = host ? natY - lift : natY + lift;
                // columnLeft is host, so each badge column lands on the outer side of its card.
                racer(graphics, card, f, cardX, y, host, ranked, now);
            }
            // The mark is drawn after the cards so it stays on top of them.
            if (lifted >= 0 && now >= lifted) versusMark(graphics, f, midX, midY, now - lifted);
        } finally {
            // Popped in finally so a failing draw cannot leave the shake translation on the stack.
            pose.popMatrix();
        }
        // Impact flash: a whole-screen white wash fading out over FLASH_MS.
        if (impactAge >= 0 && impactAge < FLASH_MS) {
            // Alpha peaks at 70; at 80ms it is 35.
            float flash = 1f - impactAge / (float) FLASH_MS;
            Theme.fill(graphics, 0, 0, width, height, Theme.withAlpha(0xFFFFFFFF, Math.round(70 * flash)));
        }
    }

    /** A screen-shake offset for one axis, hashed from 30ms time steps (deterministic, no
     *  RNG) and decaying over SHAKE_MS. */
    private static int shake(long since, int axis) {
        // One bucket per 30ms, so the offset jumps in steps instead of changing every frame.
        long bucket = since / 30;
        // Mixes bucket and axis into an int hash; a different axis gives a different sample, so x
        // and y move independently.
        int h = (int) (bucket * 73856093L ^ axis * 19349663L);
        h ^= h >>> 13; h *= 0x5BD1E995; h ^= h >>> 15;
        // The low byte is mapped to a sample between -1 and 1.
        float wave = ((h & 0xff) / 255f) * 2f - 1f; // -1..1 sample
        // Linear decay, squared below; at 140ms, decay is 0.5 and the amplitude is at most 1px.
        float decay = 1f - since / (float) SHAKE_MS;
        return Math.round(wave * 4f * decay * decay); // ±4px at its hardest
    }

    /** Debris specks: angle (degrees) and speed. */
    private static final int[][] DEBRIS = {
        {-168, 9}, {-142, 6}, {-121, 10}, {-97, 7}, {-74, 11}, {-52, 6}, {-31, 9}, {-9, 8},
        {14, 10}, {36, 6}, {58, 9}, {83, 7}, {106, 10}, {131, 6}, {152, 9}, {176, 7},
    };

    /** The VS mark: drops in large and fading in (3.4x to 1x over 230ms), bounces slightly,
     *  then rests; the impact burst plays for DEBRIS_MS after it lands. */
    private void versusMark(GuiGraphicsExtractor graphics, Frame f, int midX, int midY, long since) {
        String clash = "VS";
        // At s = 1 this is round(7.5) = 8, never less than 2.
        int sizeBase = Math.max(2, Math.round(VS_SCALE_REF * f.s()));
        // halfW holds the unscaled text width and halfH is 4 × sizeBase; impact gets the scaled
        // half width from them.
        int halfW = font.width(clash), halfH = 4 * sizeBase;
        // Matches the 230ms impact delay in versus, so the burst, shake and flash start together.
        long drop = 230;
        float scale; int alpha;
        // While dropping, scale falls from 3.4× to 1×. At t = 0.5 it is 3.4 − 2.4 × 0.125 = 3.1×,
        // and alpha is full by 40% of the drop.
        if (since < drop) {
            float t = since / (float) drop;
            scale = sizeBase * (3.4f - 2.4f * easeIn(t));
            alpha = Math.round(255 * clamp(t * 2.5f));
        } else {
            // After landing, a sine dip shrinks the mark by up to 10% at 75ms and brings it back
            // to full size at 150ms.
            float t = clamp((since - drop) / 150f);
            scale = sizeBase * (1f - 0.10f * (float) Math.sin(Math.PI * t));
            alpha = 255;
        }

        // Landing time is the impact time; the burst is drawn before the text so the text sits
        // over the ring.
        long impactAge = since - drop;
        if (impactAge >= 0 && impactAge < DEBRIS_MS) impact(graphics, midX, midY, halfW * sizeBase / 2, halfH, impactAge, f.s());

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Translate then scale, so the text draws at its normal size around the origin and is
            // enlarged about midX, midY.
            pose.translate(midX, midY);
            pose.scale(scale, scale);
            // Offset by half its width and 4 units up, so the scaled text centres on the mark's
            // centre point.
            graphics.text(font, Component.literal(clash), -halfW / 2, -4, Theme.withAlpha(0xFFFFFFFF, alpha), false);
        } finally {
            pose.popMatrix();
        }
    }

    /** The impact burst: an expanding white ring (growing twice as fast horizontally as
     *  vertically) plus debris specks flying outward and dropping. */
    private static void impact(GuiGraphicsExtractor graphics, int midX, int midY, int halfW, int halfH, long since, float s) {
        // Progress over DEBRIS_MS, used for both fading and easing.
        float t = since / (float) DEBRIS_MS;
        int alpha = Math.round(255 * (1f - t));
        // The ring grows by up to 70px at s = 1, scaled by s but with at least half of that
        // growth.
        int grow = Math.round(easeOut(t) * 70f * Math.max(0.5f, s));
        // Horizontal radius grows twice as fast as vertical, making the ring wide and flat.
        int rx = halfW + 6 + grow, ry = halfH + 6 + grow / 2;
        int ringColor = Theme.withAlpha(0xFFFFFFFF, Math.round(alpha * 0.8f));
        // The ring is four 2px bars; the side bars stop 2px short at each end so the corners are
        // not painted twice.
        Theme.fill(graphics, midX - rx, midY - ry, midX + rx, midY - ry + 2, ringColor);
        Theme.fill(graphics, midX - rx, midY + ry - 2, midX + rx, midY + ry, ringColor);
        Theme.fill(graphics, midX - rx, midY - ry + 2, midX - rx + 2, midY + ry - 2, ringColor);
        Theme.fill(graphics, midX + rx - 2, midY - ry + 2, midX + rx, midY + ry - 2, ringColor);
        // Debris: launched out from the mark along each angle, dropping under gravity.
        for (int i = 0; i < DEBRIS.length; i++) {
            double rad = Math.toRadians(DEBRIS[i][0]);
            // Speed in px per ms; a speed entry of 10 at s = 1 gives 0.45 px/ms.
            float speed = DEBRIS[i][1] * 0.045f * Math.max(0.6f, s);
            // Distance slows over time; at 520ms a 0.45 px/ms speck has moved 0.45 × 520 × 0.55 ≈
            // 129px.
            float dist = speed * since * (1f - 0.45f * t);
            float px = midX + (float) Math.cos(rad) * (halfW + dist);
            // Vertical spread is squashed to 0.6 and a t² sag pulls specks down, about 49px by
            // 520ms.
            float py = midY + (float) Math.sin(rad) * (halfH + dist * 0.6f) + 0.00018f * since * since; // gravity sag
            // Speck sizes cycle 4, 3, 2 px, and colours alternate white and blue-grey.
            int size = i % 3 == 0 ? 4 : (i % 3 == 1 ? 3 : 2);
            int ix = Math.round(px), iy = Math.round(py);
            Theme.fill(graphics, ix, iy, ix + size, iy + size, Theme.withAlpha(i % 2 == 0 ? 0xFFFFFFFF : 0xFFC9CFDA, alpha));
        }
    }

    // ── SOLO: one card ───────────────────────────────────────────────────

    /** The first card alone, centred together with its badge column on the left. */
    private void solo(GuiGraphicsExtractor graphics, int width, int height, long now) {
        // Needs a sequence and at least one card; only the first card is shown.
        if (!LoadingTakeover.hasSequence()) return;
        List<LoadingTakeover.Card> cards = LoadingTakeover.cards();
        if (cards.isEmpty()) return;
        LoadingTakeover.Card card = cards.get(0);
        Integer lift = lift(card, now, height);
        if (lift == null) return;
        // No stagger room is needed for a single card.
        Frame f = frame(width, height, REF_W_SOLO, 0f);
        // The column and card are centred together as one group.
        int groupX = (width - f.groupW()) / 2;
        int cardX = groupX + COLUMN_W + f.gap();
        // Subtracting lift makes the solo card drop in from above.
        int y = (height - FOOTER_ROOM) / 2 + 6 - f.cardH() / 2 - lift;
        // Always drawn as ranked, so it uses the rank emblem and rating divider, with the column
        // on the left.
        racer(graphics, card, f, cardX, y, true, true, now);
    }

    // ── shared racer card ────────────────────────────────────────────────

    /** A racer card: badge column beside the box, name header, divider band, clip box. */
    private void racer(GuiGraphicsExtractor graphics, LoadingTakeover.Card card, Frame f, int cardX, int y,
                       boolean columnLeft, boolean ranked, long now) {
        // The column sits one gap outside the card, on the chosen side.
        int columnX = columnLeft ? cardX - f.gap() - COLUMN_W : cardX + f.cardW() + f.gap();
        column(graphics, card, columnX, y);
        Theme.roundedBox(graphics, cardX, y, f.cardW(), f.cardH(), CARD_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, cardX, y, f.cardW(), f.cardH(), CARD_R, 0xFF424346);

        // The header fills the top HEADER px; the divider line runs through the middle of the band
        // below it.
        header(graphics, card, f, cardX, y, ranked);
        divider(graphics, card, f, cardX, y + HEADER + BAND / 2, ranked);

        NameLabel label = card.label();
        // A label can bob the clip box; the index offset makes the two cards bob out of step.
        int bob = label == null ? 0 : label.boxLift(now, card.index * 2);
        // The shutter opens over 170ms from clipAt (fully open when there is no clipAt);
        // the clip plays from the moment it is open, capped at its length.
        float reveal = card.clipAt < 0 ? 1f : clamp((now - card.clipAt) / 170f);
        // Milliseconds since the shutter fully opened. Example: clipAt 1000 and now 1300 give act
        // 130, and active stops growing once it reaches clipMs.
        long act = now - card.clipAt - 170;
        long active = act < 0 ? -1 : Math.min(act, card.clipMs);
        // The box sits below header and band, inset by pad and shifted by the bob.
        clipBox(graphics, cardX + f.pad(), y + HEADER + BAND + f.pad() + bob, f.clip(), f.clip(),
                card, now, reveal, active);
    }

    /** The player column: head at the top, then a rule and up to MAX_BADGES badges stacked below. */
    private void column(GuiGraphicsExtractor graphics, LoadingTakeover.Card card, int x, int y) {
        List<Placements.Badge> badges = card.badges();
        // At most MAX_BADGES are drawn; the rest are not shown.
        int n = Math.min(MAX_BADGES, badges.size());
        // The column's height follows the badge count actually drawn.
        int h = Frame.columnH(n);
        Theme.roundedBox(graphics, x, y, COLUMN_W, h, CARD_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, x, y, COLUMN_W, h, CARD_R, 0xFF424346);
        // The head is centred horizontally at the top of the column.
        PlayerHead.draw(graphics, card.name, card.accountId, x + (COLUMN_W - HEAD) / 2, y + COLUMN_PAD, HEAD);
        // With no badges there is no rule either.
        if (n == 0) return;
        int ruleY = y + HEAD_SECTION;
        // A 1px rule, inset by the padding, separates the head from the badges.
        Theme.fill(graphics, x + COLUMN_PAD, ruleY, x + COLUMN_W - COLUMN_PAD, ruleY + 1, 0xFF424346);
        int cellX = x + (COLUMN_W - CELL) / 2;
        int cellY = ruleY + COLUMN_PAD;
        // Badges stack downward, one cell plus one gap apart.
        for (int i = 0; i < n; i++)
            Placements.draw(graphics, font, badges.get(i), cellX, cellY + i * (CELL + CELL_GAP), CELL, CELL, false);
    }

    /** The name header: emblem tile on the right, the tagged name on the left, scaled to fit
     *  the room before the emblem (between NAME_MIN and NAME_SCALE) and clipped to it. */
    private void header(GuiGraphicsExtractor graphics, LoadingTakeover.Card card, Frame f, int x, int y, boolean ranked) {
        int pad = f.pad();
        // The emblem tile is pinned to the right, inside the padding, 7px below the card top.
        int emblemX = x + f.cardW() - pad - MINI, emblemY = y + 7;
        emblem(graphics, card, emblemX, emblemY, ranked);
        int nameX = x + pad;
        // The name gets everything left of the emblem minus a 6px gap, never less than zero.
        int nameBudget = Math.max(0, emblemX - 6 - nameX);
        int line = font.lineHeight;
        NameLabel label = card.label();
        int tagW = NameLabel.tagWidthOf(font, label, card.name);
        // Unscaled width of tag and name together.
        int naturalW = tagW + NameLabel.runWidthOf(font, card.name);
        // Budget 150 and width 120 give 1.25; width 400 gives 0.375, which is clamped up to 0.5
        // and then cut off by the clip below. A zero width uses the full 1.5.
        float scale = naturalW <= 0 ? NAME_SCALE : (float) nameBudget / naturalW;
        scale = Math.max(NAME_MIN, Math.min(NAME_SCALE, scale));
        // Vertically centre the scaled line in the header.
        int y0 = y + Math.round((HEADER - (line - 1) * scale) / 2f);
        // The clip keeps a name drawn at minimum scale from spilling into the emblem or out of the
        // header.
        Clip.on(graphics, nameX, y + 1, nameX + nameBudget, y + HEADER - 1);
        try {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(nameX, y0); pose.scale(scale, scale);
        try {
            NameLabel.drawTaggedLeft(graphics, font, label, card.name, 0, 0, 0xFFF2F2F2);
        } finally { pose.popMatrix(); }
        } finally { Clip.off(graphics); }
    }

    /** The divider band. Ranked cards with a profile show the rating (or "unranked") in the
     *  rank colour on the left, a rule, and the position number on the right when it fits;
     *  otherwise a plain rule across the card. */
    private void divider(GuiGraphicsExtractor graphics, LoadingTakeover.Card card, Frame f, int cardX, int lineY, boolean ranked) {
        int x = cardX + f.pad();
        int rightEdge = cardX + f.cardW() - f.pad();
        // Without a profile even ranked cards show only the plain rule.
        if (ranked && card.profile != null) {
            String rank = card.rankId();
            // Rating in Elo once placed, otherwise the translated unranked text.
            Component points = card.placed() ? Component.literal(card.rating() + " Elo")
                    : Component.translatable("cyrilix.profile.unranked");
            // Grey when unplaced or when there is no rank id.
            int identityColor = card.placed() && rank != null ? Ranks.colorOf(rank) : 0xFF6E6E6E;
            int w = font.width(points);
            // Text is centred vertically on the divider line.
            int ty = lineY - (font.lineHeight - 1) / 2;
            Integer placement = card.position();
            String posText = placement == null ? null : "#" + placement;
            int posW = posText == null ? 0 : font.width(posText);
            // Drop the position when points, both gaps and the number don't fit the band.
            if (posText != null && w + 6 + 6 + posW > rightEdge - x) posText = null;
            // The points are clipped to the band in case they are wider than it.
            Clip.on(graphics, x, ty - 1, rightEdge, ty + font.lineHeight + 1);
            try {
                graphics.text(font, points, x, ty, identityColor, true);
            } finally { Clip.off(graphics); }
            // The rule runs from 6px after the points to 6px before the position, or to the edge
            // when there is none.
            int lineStartX = x + w + 6;
            int lineEndX = posText == null ? rightEdge : rightEdge - posW - 6;
            // Skipped when the points leave no room for a rule.
            if (lineEndX > lineStartX) Theme.fill(graphics, lineStartX, lineY, lineEndX, lineY + 1, 0xFF424346);
            // The position is right-aligned to the padded edge.
            if (posText != null) graphics.text(font, Component.literal(posText), rightEdge - posW, ty, 0xFFAAAAAA, true);
        } else {
            // Unranked or profile-less cards get a plain full-width rule.
            Theme.fill(graphics, x, lineY, rightEdge, lineY + 1, 0xFF424346);
        }
    }

    /** The header emblem: outside ranked, the profile's equipped emblem cosmetic if it has
     *  one; otherwise the rank emblem, if the card has a rank. */
    private void emblem(GuiGraphicsExtractor graphics, LoadingTakeover.Card card, int x, int y, boolean ranked) {
        MojangAuth.Profile profile = card.profile;
        // Without a profile neither a cosmetic nor a rank emblem is drawn.
        if (profile == null) return;
        if (!ranked && profile.emblem != null && !profile.emblem.isEmpty()) {
            // An id that resolves to no item falls through to the rank emblem.
            Wardrobe.Item worn = Wardrobe.item(profile.emblem);
            if (worn != null) {
                // Readied on every call, just before drawing.
                Cosmetics.ready(worn);
                Cosmetics.draw(graphics, font, worn,
                        x, y, MINI, MINI, System.currentTimeMillis(),
                        true, false, Ranks.displayRank(profile));
                // A drawn cosmetic replaces the rank emblem.
                return;
            }
        }
        String rank = card.rankId();
        // drawCompact takes the tile's centre, hence the half-tile offsets.
        if (rank != null) RankEmblem.drawCompact(graphics, x + MINI / 2, y + MINI / 2, rank, card.placed());
    }

    // ── PRIVATE: the lobby grid ──────────────────────────────────────────

    /** Small name cards in a grid of 2 to 4 columns, the host's card first and outlined. */
    private void grid(GuiGraphicsExtractor graphics, int width, int height, long now) {
        if (!LoadingTakeover.hasSequence()) return;
        List<LoadingTakeover.Card> cards = LoadingTakeover.cards();
        // An empty list still lays out as one card, so the grid sizing stays defined.
        int count = Math.max(1, cards.size());
        // Columns are ceil(√count) bounded to 2..4: 1 or 2 cards give 2 columns, 5 give 3 columns
        // and 2 rows, and 10 or more give 4.
        int cols = Math.min(4, Math.max(2, (int) Math.ceil(Math.sqrt(count))));
        // Rows by ceiling division.
        int rows = (count + cols - 1) / cols;
        int gap = 12, boxH = 44, boxW = 186;
        // Fit the window width.
        int availW = width - 44;
        // Boxes shrink to fit; a 427px window with 4 columns gives (383 − 36) / 4 = 86px each.
        boxW = Math.min(boxW, (availW - (cols - 1) * gap) / cols);
        int gridW = cols * boxW + (cols - 1) * gap, gridH = rows * boxH + (rows - 1) * gap;
        int gx = (width - gridW) / 2;
        // The grid is centred above the footer but never starts higher than 16px from the top.
        int gy = Math.max(16, (height - FOOTER_ROOM - gridH) / 2);
        for (LoadingTakeover.Card card : cards) {
            Integer lift = lift(card, now, height);
            if (lift == null) continue;
            // The grid slot comes from card.index, so cards keep their positions whatever the list
            // order.
            int c = card.index % cols, r = card.index / cols;
            // Subtracting lift makes each box drop in from above.
            int bx = gx + c * (boxW + gap), by = gy + r * (boxH + gap) - lift;
            boolean isHost = card.index == 0;
            Theme.roundedBox(graphics, bx, by, boxW, boxH, CARD_R, 0xFF1E1F22);
            Theme.roundedBoxOutline(graphics, bx, by, boxW, boxH, CARD_R, isHost ? 0xFF8C8D90 : 0xFF424346);
            PlayerHead.draw(graphics, card.name, card.accountId, bx + 10, by + 10, HEAD);
            // The host's name sits higher to leave room for the HOST line below it.
            NameLabel.drawLeft(graphics, font, card.label(), card.name, bx + 42, isHost ? by + 11 : by + 18, 0xFFF2F2F2);
            if (isHost) graphics.text(font, Component.literal("HOST"), bx + 42, by + 24, 0xFFAAAAAA);
        }
    }

    // ── PRACTICE: title only ─────────────────────────────────────────────
    private void practice(GuiGraphicsExtractor graphics, int width, int height) {
        int cx = width / 2;
        // Title scale follows window height, at least 2×; a 480px window gives 5×.
        float big = Math.max(2f, height / 96f);
        // The title's top sits at 40% of the height.
        int y = Math.round(height * 0.40f);
        big(graphics, "PRACTICE", cx, y, big, 0xFFAAAAAA);
        // The subtitle sits 9 units at the title scale plus 8px below the title's top.
        graphics.centeredText(font, Component.literal("HAVE FUN!"), cx, y + Math.round(9 * big) + 8, 0xFFAAAAAA);
    }

    /** Scaled text centred on cx: translate and scale the pose, then draw at the origin. */
    private void big(GuiGraphicsExtractor graphics, String text, int cx, int y, float scale, int color) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Translate then scale, so the text below can be centred at the origin.
        pose.translate(cx, y); pose.scale(scale, scale);
        // Half the unscaled width to the left, so the scaled text centres on cx.
        graphics.text(font, Component.literal(text), -font.width(text) / 2, 0, color);
        pose.popMatrix();
    }

    // ── shared motion ────────────────────────────────────────────────────

    /** This card's offset from its rest position, or null before its drop time. Starts a full
     *  screen height away and settles with an overshoot over 440ms. */
    private static Integer lift(LoadingTakeover.Card card, long now, int height) {
        // Null before dropAt; every caller skips the card for that frame.
        if (now < card.dropAt) return null;
        // Takes 440ms from dropAt to settle.
        float t = clamp((now - card.dropAt) / 440f);
        // At t = 0 the lift is the full height and at t = 1 it is 0; at t = 0.8, easeBack is 1.04,
        // so the lift is −4% of the height and the card briefly passes its rest position.
        return Math.round((1f - easeBack(t)) * height);
    }

    /** The clip box: label background, dark fill, the clip (or the CYRILIX mark while none
     *  plays), the label overlay or outline, and two shutter bars closing from top and bottom
     *  while the box is not yet open.
     *  @param reveal open progress, 0..1
     *  @param active ms into the clip, or -1 while it should not play yet */
    private void clipBox(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                         LoadingTakeover.Card card, long now, float reveal, long active) {
        NameLabel in = card.label();
        // The label's own backdrop goes first, under the dark fill.
        if (in != null) in.boxBehind(graphics, x, y, w, h, now);
        // Dark fill over the whole box, behind clip or mark.
        Theme.roundedRect(graphics, x, y, w, h, CLIP_FILL);
        String clip = card.clipId;
        // The clip draws only with an id, a non-negative play time and a successful draw, inset
        // 3px on each side.
        boolean shown = clip != null && active >= 0
                && MediaClips.draw(graphics, clip,
                        x + 3, y + 3, w - 6, h - 6, active, 0xFFFFFFFF);
        // Any case where no clip frame was drawn shows the placeholder word.
        if (!shown) mark(graphics, x, y, w, h, now);
        if (in != null) {
            // The label's full overlay appears only once the shutter is fully open; until then an
            // outline in the name colour at alpha 0xCC is drawn.
            if (reveal >= 1f) in.boxOver(graphics, x, y, w, h, now);
            else Theme.roundedOutline(graphics, x, y, w, h, Theme.withAlpha(in.nameColor(card.name), 0xCC));
        } else {
            // Boxes without a label get a plain grey outline.
            Theme.roundedOutline(graphics, x, y, w, h, 0xFF8C8D90);
        }

        // Each bar covers up to half the box; h 240 with reveal 0.5 gives 60px from top and 60px
        // from bottom.
        int cover = Math.round((float) h / 2f * (1f - clamp(reveal)));
        if (cover > 0) {
            // The bar edge takes the name colour, or grey without a label.
            int lip = in == null ? 0xFF6E6E6E : in.nameColor(card.name);
            Theme.fill(graphics, x, y, x + w, y + cover, SHUTTER);
            Theme.fill(graphics, x, y + h - cover, x + w, y + h, SHUTTER);
            // A coloured edge on each bar.
            Theme.fill(graphics, x, y + cover - 1, x + w, y + cover + 1, Theme.withAlpha(lip, 0xCC));
            Theme.fill(graphics, x, y + h - cover - 1, x + w, y + h - cover + 1, Theme.withAlpha(lip, 0xCC));
        }
    }

    /** The CYRILIX placeholder word in the clip box, grey with a highlight sweeping across it
     *  every 2.6 seconds. */
    private void mark(GuiGraphicsExtractor graphics, int rx, int ry, int rw, int rh, long now) {
        // Scale follows box width with a 1.5× floor; a 240px box gives about 3.87×.
        float scale = Math.max(1.5f, rw / 62f);
        // Sits slightly above the box's vertical middle.
        int midY = ry + rh / 2 - Math.round(4f * scale);
        // The sweep runs from -0.3 to 1.3 every 2.6s, starting and ending outside the word.
        float split = -0.3f + 1.6f * (now % 2_600L / 2_600f);
        // Brighter the closer the sweep is to the word's centre.
        float dW = Math.abs(split - 0.5f);
        // Full white when the sweep is at 0.5, half-way mixed at 0.675, grey once it is 0.35 or
        // more away.
        int color = dW < 0.35f ? Theme.mix(0xFF6E6E6E, 0xFFF2F2F2, 1f - dW / 0.35f) : 0xFF6E6E6E;
        // big centres the word on the box's horizontal middle.
        big(graphics, "CYRILIX", rx + rw / 2, midY, scale, color);
    }

    /**
     * Shared by all curves, so inputs outside 0..1 stay at the ends.
     */
    private static float clamp(float t) { return t < 0 ? 0 : (t > 1 ? 1 : t); }
    /**
     * Cubic ease-out: fast start, slow end; 0.5 gives 0.875.
     */
    private static float easeOut(float t) { float u = 1f - clamp(t); return 1f - u * u * u; }
    /**
     * Cubic ease-in: slow start; 0.5 gives 0.125.
     */
    private static float easeIn(float t) { float u = clamp(t); return u * u * u; }
    /** An overshoot-and-settle curve over 0..1. */
    private static float easeBack(float t) {
        // With s = 1.5 the curve is 0 at t = 0 and 1 at t = 1, and runs past 1 in between.
        float u = clamp(t) - 1f, s = 1.5f;
        return 1f + (s + 1f) * u * u * u + s * u * u;
    }
}
