/*
 * Draws a thin progress bar along the bottom edge while a ReplayPlayback exists. lift tells other
 * HUD pieces how far to move up while playback is active.
 */
package com.cyrilix.speedrun.client.hud;

import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.ui.Theme;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Playback progress strip along the bottom of the screen while a replay plays.
 */
public final class ReplayHud {

    private static final int STRIP = 4;

    private ReplayHud() {}

    /**
     * How far other HUD elements lift themselves while a replay is up, so they clear the strip.
     */
    public static int lift() {
        // 5 px while active, which is the strip plus one spare pixel. It is 0 otherwise.
        return ReplayPlayback.isActive() ? STRIP + 1 : 0;
    }

    public static void render(final GuiGraphicsExtractor graphics) {
        final ReplayPlayback playback = ReplayPlayback.get();
        if (playback == null) {
            return;
        }
        final int width = graphics.guiWidth();
        final int bottom = graphics.guiHeight() - STRIP;

        // Progress is clamped to 0..1. For example, 30000 of 120000 ms gives 0.25, which fills 100
        // px on a 400 px screen.
        final float progress = Math.max(0f, Math.min(1f, playback.wall() / (float) playback.durationMs()));
        final int filled = Math.round(progress * width);

        /* The empty track. */
        Theme.fill(graphics, 0, bottom, width, bottom + STRIP, 0xFF111214);
        if (filled > 0) {
            // The fill starts one row below the track's top, so a line of track stays visible
            // above it. It is darkened while paused.
            Theme.fill(
                    graphics,
                    0,
                    bottom + 1,
                    filled,
                    bottom + STRIP,
                    playback.isPaused() ? Theme.darken(0xFF5AA9F0, 0.6f) : 0xFF5AA9F0);
        }
        /* The playhead. */
        Theme.fill(graphics, Math.max(0, filled - 1), bottom, Math.min(width, filled + 1), bottom + STRIP, 0xFFF2F2F2);
    }
}
