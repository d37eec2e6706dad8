/*
 * Pixel tables for the Speed King portrait, read by SpeedKingEmblem.
 * A content box, per-frame run offsets, packed runs and a palette. This copy carries blank
 * placeholder art: all 32 frames are empty, so the emblem draws fully transparent.
 */
package com.cyrilix.speedrun.client.ui;

/** Blank placeholder pixel tables for the Speed King portrait (32 frames). */
final class SpeedKingSprite {

    private SpeedKingSprite() {}

    /** {x, y, w, h} of the art; one pixel, since the readers divide by w and h. */
    static final int[] CONTENT = {0, 0, 1, 1};
    /** 32 frames + 1 offsets, all 0: each frame spans no runs. */
    static final int[] FRAME_OFF = new int[33];
    /** Packed runs (x 7 bits, y 7, width 7, height 5, palette 6): none. */
    static final int[] RUNS = {};
    /** ARGB palette: one fully transparent colour. */
    static final int[] PAL = {0};
}
