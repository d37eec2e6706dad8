/*
 * Pixel tables for the Speed Prince emblem, read by SpriteEmblem.
 * A content box, per-frame run offsets, packed runs and a palette. This copy carries blank
 * placeholder art: all 18 frames are empty, so the emblem draws fully transparent.
 */
package com.cyrilix.speedrun.client.ui;

/** Blank placeholder pixel tables for the Speed Prince emblem (18 frames). */
final class SpeedPrinceSprite {

    private SpeedPrinceSprite() {}

    /** {x, y, w, h} of the art; one pixel, since the readers divide by w and h. */
    static final int[] CONTENT = {0, 0, 1, 1};
    /** 18 frames + 1 offsets, all 0: each frame spans no runs. */
    static final int[] FRAME_OFF = new int[19];
    /** Packed runs (x 7 bits, y 7, width 7, height 5, palette 6): none. */
    static final int[] RUNS = {};
    /** ARGB palette: one fully transparent colour. */
    static final int[] PAL = {0};
}
