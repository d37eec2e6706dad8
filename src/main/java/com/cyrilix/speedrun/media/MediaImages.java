/*
 * Loads still images for cameos in two stages. prepare launches a daemon thread that reads the
 * file into a NativeImage and parks it in pending under a lock. tick moves that batch into
 * registered DynamicTextures and records them in uploaded with their size and aspect. The query
 * and draw methods read only uploaded, so they report nothing until tick has run after a decode.
 * started keeps each id to a single decode, and FAILED marks ids that did not load.
 */
package com.cyrilix.speedrun.media;

import com.mojang.blaze3d.platform.NativeImage;
import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads still images for the cameos.
 *
 * <p>The bytes are decoded in the background first, and the texture is
 * created in {@link #tick()} once they are there.</p>
 */
public final class MediaImages {

    /**
     * The shared failure marker: failed compares against it by identity, and its null texture
     * keeps isReady, stretch and cover returning false.
     */
    private static final Prepared FAILED = new Prepared(null, 1f, 1, 1);

    private record Prepared(Identifier id, float aspect, int width, int height) {}

    private static final Map<String, Prepared> uploaded = new ConcurrentHashMap<>();
    /**
     * A plain HashMap; decode adds to it and tick copies and clears it only inside synchronized
     * (pending).
     */
    private static final Map<String, NativeImage> pending = new HashMap<>();
    /**
     * Never cleared, so an id is decoded at most once per run.
     */
    private static final Map<String, Boolean> started = new ConcurrentHashMap<>();

    private MediaImages() {}

    private static boolean nothing(String id) {
        return id == null || id.isEmpty();
    }

    /** True once the image is loaded and can be drawn. */
    public static boolean isReady(String id) {
        if (nothing(id)) return false;
        Prepared p = uploaded.get(id);
        return p != null && p.id() != null;
    }

    /** True if the image could not be loaded. */
    public static boolean failed(String id) {
        return !nothing(id) && uploaded.get(id) == FAILED;
    }

    /** The texture id, or null while the image is not yet ready. */
    public static Identifier texture(String id) {
        if (nothing(id)) return null;
        Prepared p = uploaded.get(id);
        return p == null ? null : p.id();
    }

    /** The image's width divided by its height, or 1 while it is not loaded. */
    public static float aspect(String id) {
        if (nothing(id)) return 1f;
        Prepared p = uploaded.get(id);
        return p == null ? 1f : p.aspect();
    }

    /** Draws the image into the given box, stretched to fit. */
    public static boolean stretch(GuiGraphicsExtractor g, String id, int x, int y, int w, int h, int tint) {
        if (nothing(id) || w <= 0 || h <= 0) return false;
        Prepared p = uploaded.get(id);
        if (p == null || p.id() == null) return false;
        g.blit(RenderPipelines.GUI_TEXTURED, p.id(), x, y,
                0f, 0f, w, h, p.width(), p.height(), p.width(), p.height(), tint);
        return true;
    }

    /** Draws the image so the box is filled, cutting away whatever sticks out. */
    public static boolean cover(GuiGraphicsExtractor g, String id, int x, int y, int w, int h, int tint) {
        if (nothing(id) || w <= 0 || h <= 0) return false;
        Prepared p = uploaded.get(id);
        if (p == null || p.id() == null) return false;

        int sw = p.width();
        int sh = p.height();
        if (sw <= 0 || sh <= 0) return false;

        // Take the largest centred part of the image that has the box's proportions.
        int takeW = Math.min(sw, Math.max(1, Math.round(sh * ((float) w / h))));
        int takeH = Math.min(sh, Math.max(1, Math.round(sw * ((float) h / w))));

        float u = (sw - takeW) / 2f;
        float v = (sh - takeH) / 2f;
        // That crop is scaled into the whole w by h box; the last two sizes are the texture's,
        // used to turn u and v into texture coordinates.
        g.blit(RenderPipelines.GUI_TEXTURED, p.id(), x, y, u, v, w, h, takeW, takeH, sw, sh, tint);
        return true;
    }

    /** Starts decoding the image in the background. */
    public static void prepare(String id) {
        if (nothing(id)) return;
        if (uploaded.containsKey(id) || started.containsKey(id)) return;

        Path file = MediaCache.path(id);
        if (file == null) return;

        started.put(id, Boolean.TRUE);
        Thread worker = new Thread(() -> decode(id, file), "cyrilix-media-decode");
        worker.setDaemon(true);
        worker.start();
    }

    private static void decode(String id, Path file) {
        // Runs on the worker thread and only decodes; the texture is registered later in tick.
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            synchronized (pending) {
                pending.put(id, image);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Could not decode image {}", id, e);
            uploaded.put(id, FAILED);
        }
    }

    /** Turns decoded images into textures. */
    public static void tick() {
        if (pending.isEmpty()) return;

        Map<String, NativeImage> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            // Copying and clearing under the lock lets decode keep adding while the textures are
            // made outside it.
            batch = new HashMap<>(pending);
            pending.clear();
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) return;

        batch.forEach((id, image) -> {
            try {
                // The texture id is cyrilix_speedrun:media/ plus the id with dots turned into
                // slashes, so a.b becomes media/a/b.
                Identifier texture = Identifier.fromNamespaceAndPath(
                        "cyrilix_speedrun", "media/" + id.replace('.', '/'));
                minecraft.getTextureManager().register(texture,
                        new DynamicTexture(() -> "cyrilix media " + id, image));
                uploaded.put(id, new Prepared(texture,
                        (float) image.getWidth() / Math.max(1, image.getHeight()),
                        image.getWidth(), image.getHeight()));
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.warn("Could not load image {}", id, e);
                // Closed to release its native memory; the id is marked FAILED so it is not
                // retried.
                image.close();
                uploaded.put(id, FAILED);
            }
        });
    }
}
