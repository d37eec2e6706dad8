/*
 * Counts presses of a button that does nothing and reports the count to the Hub, and plays a timed
 * full-screen image overlay. All state is static and shared by both features. press and
 * tickSettings both go through tellPresses, which sends only a changed count and at most once
 * every 500 ms. leftSettings sends the count at once and then clears it. caught starts a timeline
 * stamped in shownAt, and every frame render reads it through age, fade and flash.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.media.MediaImages;
import com.cyrilix.speedrun.p2p.Hub;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/* Easter egg: presses of a button that does nothing are counted and
 * reported to the Hub, and a full-screen image can be shown that fades
 * out behind a white flash. */
public final class EasterEgg {

    /** How long the caught image is held before the fade starts. */
    private static final long CAUGHT_SHOWN_MS = 1_400;

    /**
     * With the 1400 ms hold, the overlay is gone at an age of 2100 ms.
     */
    private static final long FADE_OUT_MS = 700;

    /** Share of the fade-out over which the white flash ramps up to full. */
    private static final float FLASH_SHARE = 0.18f;

    /**
     * The texture being shown, or null; render clears it once the timeline has ended.
     */
    private static Identifier showing;
    /**
     * Width divided by height of the shown image; render uses it to fit the image on screen.
     */
    private static float aspect = 1f;
    private static long shownAt;
    private static long shownFor = CAUGHT_SHOWN_MS;

    /**
     * Presses since the count was last reset by leftSettings.
     */
    private static int presses;

    private EasterEgg() {}

    public static void press() {
        Cues.nothingHappened();
        presses++;
        tellPresses(false);
    }

    /** The Hub is not spammed: a changed count is told at most once
     * every {@link #TELL_GAP_MS}. */
    private static int told;
    /**
     * Time of the last report in epoch milliseconds; zero means none yet, so the first change is
     * sent at once.
     */
    private static long toldAt;
    private static final long TELL_GAP_MS = 500;

    /** Called while the settings menu ticks; tells the Hub a changed count. */
    public static void tickSettings() {
        tellPresses(false);
    }

    /** The player left the settings menu: the count is told right away
     * and then reset. */
    public static void leftSettings() {
        tellPresses(true);
        // told is cleared with the count, so the next visit starts with presses equal to told and
        // nothing pending.
        presses = 0;
        told = 0;
        toldAt = 0;
    }

    private static void tellPresses(boolean now) {
        // An unchanged count is never sent, even when now is true.
        if (presses == told) return;
        long at = System.currentTimeMillis();
        // Example: a count is told at 1000 and a press comes at 1300, so it is held back; a
        // tickSettings call at 1500 or later sends it.
        if (!now && at - toldAt < TELL_GAP_MS) return;
        told = presses;
        toldAt = at;
        Hub.nothingPressed(presses);
    }

    /** Shows the caught image, unless one is already showing or its
     * media is not ready yet. */
    public static void caught() {
        if (isShowing()) return;
        if (!MediaImages.isReady("easteregg.caught")) return;
        show("easteregg.caught", CAUGHT_SHOWN_MS);
        Cues.wompWomp();
    }

    private static void show(String media, long holdMs) {
        showing = MediaImages.texture(media);
        aspect = MediaImages.aspect(media);
        shownFor = holdMs;
        shownAt = System.currentTimeMillis();
    }

    public static boolean isShowing() {
        // Covers both the hold and the fade: with the 1400 ms hold this is true at an age of 2099
        // ms and false at 2100 ms.
        return showing != null && age() < shownFor + FADE_OUT_MS;
    }

    public static void render(GuiGraphicsExtractor graphics) {
        if (!isShowing()) {
            showing = null;
            return;
        }
        float alpha = fade();
        // At the very end of the fade alpha is 0, so nothing is drawn.
        if (alpha <= 0f) return;

        // Black out the menu behind the image.
        Theme.fill(graphics, 0, 0, graphics.guiWidth(), graphics.guiHeight(),
                Theme.withAlpha(0, (int) (255 * alpha)));

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        int width = screenWidth;
        // Fits the image to the width first, then to the height if it is too tall. On a 320x240
        // screen, aspect 2 gives 320x160 at y 40; aspect 0.5 gives a height of 640, so it becomes
        // 120x240 at x 100.
        int height = Math.round(width / aspect);
        if (height > screenHeight) {
            height = screenHeight;
            width = Math.round(height * aspect);
        }
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                showing,
                x, y,
                0f, 0f,
                width, height,
                width, height,
                Theme.withAlpha(0xFFFFFF, (int) (255 * alpha))
        );

        // White flash over the image during the fade-out.
        float flash = flash();
        if (flash > 0f) {
            Theme.fill(graphics, 0, 0, screenWidth, screenHeight,
                    Theme.withAlpha(0xFFFFFF, (int)(255 * flash * alpha)));
        }
    }

    /** Strength of the white flash: zero while the image is held, then
     * rising to full over the first part of the fade-out. */
    private static float flash() {
        long age = age();
        if (age < shownFor) return 0f;
        // The flash is full 126 ms into the fade (0.18 of 700). Example: 63 ms into the fade gives
        // 63 / 700 / 0.18 = 0.5.
        return Math.min(1f, (age - shownFor) / (float) FADE_OUT_MS / FLASH_SHARE);
    }

    private static float fade() {
        long age = age();
        if (age < shownFor) return 1f;
        // Falls linearly: 350 ms into the 700 ms fade gives 0.5; the value is clamped at 0 after
        // the fade ends.
        return Math.max(0f, 1f - (age - shownFor) / (float) FADE_OUT_MS);
    }

    private static long age() {
        return System.currentTimeMillis() - shownAt;
    }
}
