/*
 * Turns packed ARGB pixel arrays into registered client textures, keeping one NativeImage and
 * DynamicTexture per key in a static map. present creates and registers the texture the first time
 * a key is seen. It copies pixels and re-uploads only when the caller's stamp differs from the one
 * stored. It then returns the identifier the caller draws with.
 */
package com.cyrilix.speedrun.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Holds badge textures across frames, one per key.
 *
 * <p>Once anything fails this gives up for the rest of the session and always returns {@code null}.
 */
final class BadgeTexture {

    private BadgeTexture() {}

    /** One held badge: the image, the texture over it, and the stamp it last rendered with. */
    private static final class Held {
        private final NativeImage image;
        private final DynamicTexture texture;
        private final Identifier id;
        /**
         * Starts at Long.MIN_VALUE so the first call for a key uploads, unless the caller passes
         * that same value as its stamp.
         */
        private long stamp = Long.MIN_VALUE;

        private Held(NativeImage image, DynamicTexture texture, Identifier id) {
            this.image = image;
            this.texture = texture;
            this.id = id;
        }
    }

    private static final Map<String, Held> HELD = new HashMap<>();
    /**
     * Set only by the catch in present and never cleared, so after one failure every call returns
     * null at the first check.
     */
    private static boolean given;

    /**
     * Upload this badge and return its id, or {@code null} when it cannot be provided.
     *
     * @param argb one pixel per cell, packed ARGB, row by row
     * @param stamp pass a changed value to re-upload, or the same one to leave the texture untouched
     */
    static Identifier present(String key, int[] argb, int w, int h, long stamp) {
        // Non-positive sizes return null without creating or touching any entry.
        if (given || w <= 0 || h <= 0) {
            return null;
        }
        try {
            // An existing entry is reused as is; its image keeps the size from the first call, so
            // a later call with a different w or h still writes into that first image.
            Held held = HELD.get(key);
            if (held == null) {
                NativeImage image = new NativeImage(w, h, true);
                DynamicTexture texture = new DynamicTexture(() -> "cyrilix/badge/" + key, image);
                // The id lower-cases the key with Locale.ROOT, while the map and the debug label
                // keep the key as given.
                Identifier id = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "badge/" + key.toLowerCase(Locale.ROOT));
                Minecraft.getInstance().getTextureManager().register(id, texture);
                held = new Held(image, texture, id);
                HELD.put(key, held);
            }
            // Hold one image per key and re-upload it only when the stamp moves.
            if (held.stamp != stamp) {
                held.stamp = stamp;
                for (int y = 0; y < h; y++) {
                    // argb is read row-major: cell (x, y) is at y * w + x, so the array must hold
                    // at least w * h values.
                    int row = y * w;
                    for (int x = 0; x < w; x++) {
                        held.image.setPixelABGR(x, y, abgr(argb[row + x]));
                    }
                }
                held.texture.upload();
            }
            return held.id;
        } catch (Throwable failure) {
            given = true;
            HELD.clear();
            return null;
        }
    }

    /** ARGB to ABGR: swaps the red and blue bytes. */
    private static int abgr(int argb) {
        // Example: 0x80112233 becomes 0x80332211; alpha and green keep their places.
        return (argb & 0xFF00FF00) | ((argb & 0xFF0000) >>> 16) | ((argb & 0xFF) << 16);
    }
}
