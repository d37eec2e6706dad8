/*
 * Turns animated GIFs into clips the GUI can play. prepare starts a daemon thread that reloads a
 * cached atlas, or decodes the GIF, lays its frames into one NativeImage grid and writes the
 * cache. The finished atlas is queued in pending. tick, which must run where textures may be
 * registered, turns each queued atlas into a DynamicTexture and records a Clip in uploaded. draw
 * maps elapsed milliseconds to a frame through the starts table and blits that grid cell. started
 * keeps each id from being decoded twice, and FAILED marks ids that will never draw.
 */
package com.cyrilix.speedrun.media;

import com.mojang.blaze3d.platform.NativeImage;
import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.w3c.dom.NodeList;

/**
 * Loads short clips - animated GIFs - for the cameos.
 *
 * <p>Minecraft cannot play a GIF directly, so each one is decoded with the
 * image reading that ships in the Java runtime, every frame is
 * laid into one texture atlas, and a clip is then played by choosing which
 * cell of that atlas to draw at the current moment. The atlas is built once
 * and kept in a cache so a clip does not have to be decoded again on the next
 * start.</p>
 */
public final class MediaClips {

    /** Frames kept per clip; longer clips are thinned out to stay small. */
    private static final int MAX_FRAMES = 64;
    /** The clip is scaled down so its longest side is at most this, in pixels. */
    private static final int MAX_EDGE = 256;
    /** How long a frame is shown when the file does not say, in milliseconds. */
    private static final int DEFAULT_DELAY_MS = 100;

    /** Where decoded clips are kept so they do not have to be rebuilt. */
    private static final Path CACHE_DIR = Path.of("config", "cyrilix_speedrun", "clips");
    /**
     * Written as the first line of every cache sidecar; readCache ignores any sidecar whose first
     * line differs, so changing this value makes every cached clip be rebuilt.
     */
    private static final String CACHE_MAGIC = "cyrilix-clip-1";

    /**
     * A clip ready to draw: starts[i] is the millisecond at which frame i begins, and frames fill
     * the grid left to right, then top to bottom, with columns cells per row. The atlas sizes are
     * the whole texture in pixels, which blit needs to turn pixel offsets into texture
     * coordinates.
     */
    private record Clip(Identifier texture, int frameWidth, int frameHeight, int columns,
                        int atlasWidth, int atlasHeight, int[] starts, int totalMs) {}
    /**
     * Marks a clip that failed; its null texture makes isReady and draw report false, and its
     * presence in uploaded stops prepare from trying again.
     */
    private static final Clip FAILED = new Clip(null, 0, 0, 0, 0, 0, new int[0], 0);

    /**
     * A decoded atlas waiting for tick; the NativeImage is held here until tick gives it to a
     * DynamicTexture or closes it.
     */
    private record Pending(String id, NativeImage atlas, int frameWidth, int frameHeight,
                           int columns, int[] starts, int totalMs) {}

    /**
     * Written by the decode thread (FAILED) and by tick, and read while drawing, so it must allow
     * concurrent access.
     */
    private static final Map<String, Clip> uploaded = new ConcurrentHashMap<>();
    /**
     * Ids whose decode thread has been launched; entries are never removed, so a clip is decoded
     * at most once per run.
     */
    private static final Map<String, Boolean> started = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the decode thread can add while tick iterates and removes entries.
     */
    private static final List<Pending> pending = new CopyOnWriteArrayList<>();

    private MediaClips() {}

    /**
     * Null and empty ids count as no clip in every public method.
     */
    private static boolean nothing(String id) {
        return id == null || id.isEmpty();
    }

    public static boolean isReady(String id) {
        if (nothing(id)) return false;
        Clip clip = uploaded.get(id);
        // Only true once tick has registered a texture; clips that are still decoding and FAILED
        // clips both report false.
        return clip != null && clip.texture() != null;
    }

    /** How long the clip runs, in milliseconds, or 0 while it is not loaded. */
    public static int lengthMs(String id) {
        if (nothing(id)) return 0;
        Clip clip = uploaded.get(id);
        // A FAILED clip also reports 0, since it carries a totalMs of 0.
        return clip == null ? 0 : clip.totalMs();
    }

    /**
     * Draws the clip frame that belongs to {@code intoMs} inside the given box,
     * preserving its proportions. The frame does not loop; it holds on the last
     * one once the clip is finished.
     */
    public static boolean draw(GuiGraphicsExtractor g, String id, int x, int y, int w, int h,
                               long intoMs, int tint) {
        if (nothing(id)) return false;
        Clip clip = uploaded.get(id);
        if (clip == null || clip.texture() == null || w <= 0 || h <= 0) return false;

        int frame = frameAt(clip, intoMs);
        // Frames fill the grid row by row, so with 5 columns frame 12 sits in column 2 of row 2.
        int cx = frame % clip.columns();
        int cy = frame / clip.columns();

        // Fit the frame into the box without stretching it.
        float fa = (float) clip.frameWidth() / Math.max(1, clip.frameHeight());
        // Try the full box width first and derive the height from the aspect; if that is too tall,
        // fit the height instead. A 200x100 frame in a 100x100 box gives fa 2, dw 100 and dh 50,
        // drawn 25 pixels down to centre it.
        int dw = w;
        int dh = Math.round(w / fa);
        if (dh > h) {
            dh = h;
            dw = Math.round(h * fa);
        }
        int dx = x + (w - dw) / 2;
        int dy = y + (h - dh) / 2;

        // Takes one frameWidth by frameHeight cell at its pixel origin in the atlas and scales it
        // to dw by dh.
        g.blit(RenderPipelines.GUI_TEXTURED, clip.texture(), dx, dy,
                cx * clip.frameWidth(), cy * clip.frameHeight(),
                dw, dh, clip.frameWidth(), clip.frameHeight(),
                clip.atlasWidth(), clip.atlasHeight(), tint);
        return true;
    }

    /**
     * Finds the last frame whose start is at or before intoMs by scanning from the end; from
     * totalMs on, it holds the last frame, so playback never loops. With starts 0, 100, 250 and
     * totalMs 400, 180 ms gives frame 1 and 500 ms gives frame 2; a negative intoMs gives frame 0.
     */
    private static int frameAt(Clip clip, long intoMs) {
        int[] starts = clip.starts();
        // Single-frame clips and clips with no starts always show cell 0.
        if (starts.length <= 1) return 0;
        if (intoMs >= clip.totalMs()) return starts.length - 1;
        for (int i = starts.length - 1; i >= 0; i--) {
            if (intoMs >= starts[i]) return i;
        }
        return 0;
    }

    /**
     * Cheap to call on every frame: it returns at once for ids already uploaded or started, and
     * does nothing when MediaCache gives no path for the id.
     */
    public static void prepare(String id) {
        if (nothing(id)) return;
        if (uploaded.containsKey(id) || started.containsKey(id)) return;

        Path file = MediaCache.path(id);
        if (file == null) return;

        // Marked before the thread starts, so a second call cannot launch a second decode for the
        // same id.
        started.put(id, Boolean.TRUE);
        Thread worker = new Thread(() -> decode(id, file), "cyrilix-clip-decode");
        // Daemon, so a decode still running does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Registers every queued atlas under cyrilix_speedrun:clip/ plus the id with dots turned into
     * slashes, so id a.b becomes clip/a/b, and then publishes its Clip in uploaded.
     */
    public static void tick() {
        if (pending.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Returns without touching the queue while the client or its texture manager is missing,
        // so atlases decoded early are kept for a later tick.
        if (minecraft == null || minecraft.getTextureManager() == null) return;

        for (Pending next : pending) {
            // Removing inside the loop is allowed because the iterator walks a snapshot of the
            // copy-on-write list.
            pending.remove(next);
            try {
                Identifier texture = Identifier.fromNamespaceAndPath(
                        "cyrilix_speedrun", "clip/" + next.id().replace('.', '/'));
                minecraft.getTextureManager().register(texture,
                        new DynamicTexture(() -> "cyrilix clip " + next.id(), next.atlas()));
                uploaded.put(next.id(), new Clip(texture, next.frameWidth(), next.frameHeight(),
                        next.columns(), next.atlas().getWidth(), next.atlas().getHeight(),
                        next.starts(), next.totalMs()));
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.warn("Could not load clip {}", next.id(), e);
                // The atlas is closed here to release its native memory, and the id is marked
                // FAILED so it is not retried.
                next.atlas().close();
                uploaded.put(next.id(), FAILED);
            }
        }
    }

    /**
     * Runs on the worker thread: the cache is tried first, otherwise the GIF is decoded and
     * cached, and either result is queued for tick. Any Throwable, including running out of memory
     * on a large GIF, is caught and recorded as FAILED.
     */
    private static void decode(String id, Path file) {
        try {
            Path cached = cachePath(file);
            Pending fromDisk = readCache(id, cached);
            if (fromDisk != null) {
                pending.add(fromDisk);
                return;
            }

            Pending built = decodeGif(id, file);
            if (built == null) {
                uploaded.put(id, FAILED);
                return;
            }
            // The cache is written on the worker thread, before the atlas is queued for tick.
            writeCache(cached, built);
            pending.add(built);
        } catch (Throwable e) {
            CyrilixSpeedrun.LOGGER.warn("Could not decode clip {}", id, e);
            uploaded.put(id, FAILED);
        }
    }

    /**
     * Uses the first GIF reader the runtime offers. It returns null, which decode records as
     * FAILED, when there is no reader or the file yields no frames. The reader is disposed even
     * when reading throws.
     */
    private static Pending decodeGif(String id, Path file) throws Exception {
        List<BufferedImage> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();

        try (InputStream in = Files.newInputStream(file);
             ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                // seekForwardOnly is false so that frames and their metadata can be read by index;
                // ignoreMetadata is false because readFrames relies on the per-frame descriptors.
                reader.setInput(stream, false, false);
                readFrames(reader, frames, delays);
            } finally {
                reader.dispose();
            }
        }

        if (frames.isEmpty()) return null;
        return pack(id, frames, delays);
    }

    /**
     * Reads a GIF frame by frame, honouring the two things that make GIFs
     * awkward: each frame is only a change, not a whole picture, and it may sit
     * at its own position inside the canvas.
     */
    private static void readFrames(ImageReader reader, List<BufferedImage> frames,
                                   List<Integer> delays) throws Exception {
        // allowSearch true lets the reader scan the whole stream to count the frames.
        int count = reader.getNumImages(true);
        if (count <= 0) return;

        // The logical screen size from the stream metadata is the canvas that every frame is
        // placed on; missing or zero values fall back to the size of the first frame.
        int canvasWidth = 0;
        int canvasHeight = 0;
        try {
            IIOMetadataNode screen = descriptor(reader.getStreamMetadata(),
                    "javax_imageio_gif_stream_1.0", "LogicalScreenDescriptor");
            if (screen != null) {
                canvasWidth = intAttribute(screen, "logicalScreenWidth", 0);
                canvasHeight = intAttribute(screen, "logicalScreenHeight", 0);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Clip has no size data", e);
        }

        BufferedImage first = reader.read(0);
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            canvasWidth = first.getWidth();
            canvasHeight = first.getHeight();
        }

        // One ARGB canvas builds up the picture across frames; each kept frame is a copy of it, so
        // later drawing never changes frames already stored.
        BufferedImage canvas = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pen = canvas.createGraphics();
        BufferedImage saved = null;

        try {
            for (int i = 0; i < count; i++) {
                BufferedImage frame = (i == 0) ? first : reader.read(i);

                int left = 0, top = 0;
                // Used when a frame has no usable metadata: 100 ms, and disposal none, which
                // leaves the canvas as it is.
                int delay = DEFAULT_DELAY_MS;
                String disposal = "none";
                try {
                    IIOMetadata meta = reader.getImageMetadata(i);
                    IIOMetadataNode image = descriptor(meta, "javax_imageio_gif_image_1.0",
                            "ImageDescriptor");
                    if (image != null) {
                        left = intAttribute(image, "imageLeftPosition", 0);
                        top = intAttribute(image, "imageTopPosition", 0);
                    }
                    IIOMetadataNode control = descriptor(meta, "javax_imageio_gif_image_1.0",
                            "GraphicControlExtension");
                    if (control != null) {
                        int hundredths = intAttribute(control, "delayTime", 0);
                        // GIF delays are in hundredths of a second, and 0 or 1 counts as unset, so
                        // 5 becomes 50 ms and 1 becomes 100 ms.
                        delay = hundredths <= 1 ? DEFAULT_DELAY_MS : hundredths * 10;
                        String named = control.getAttribute("disposalMethod");
                        if (named != null && !named.isEmpty()) disposal = named;
                    }
                } catch (Exception e) {
                    CyrilixSpeedrun.LOGGER.debug("Clip frame has no timing data", e);
                }

                if ("restoreToPrevious".equals(disposal)) {
                    // The snapshot is taken before this frame is drawn, so restoring returns the
                    // canvas to how it looked before the frame.
                    saved = copyOf(canvas);
                }

                // Drawn over the existing canvas at the frame's own offset, because a frame may
                // cover only part of the canvas.
                pen.drawImage(frame, left, top, null);
                frames.add(copyOf(canvas));
                delays.add(delay);

                // Clear the area before the next frame so nothing bleeds through.
                if ("restoreToBackgroundColor".equals(disposal)) {
                    // Clears only this frame's rectangle to transparent. Both disposal branches
                    // run after the copy was kept, so they shape only the next frame.
                    clear(pen, left, top, frame.getWidth(), frame.getHeight());
                } else if ("restoreToPrevious".equals(disposal) && saved != null) {
                    // Cleared first because the snapshot's transparent pixels would otherwise
                    // leave the current content showing through.
                    clear(pen, 0, 0, canvasWidth, canvasHeight);
                    pen.drawImage(saved, 0, 0, null);
                }
            }
        } finally {
            pen.dispose();
        }
    }

    /** Thins the frames out and lays them into a single grid. */
    private static Pending pack(String id, List<BufferedImage> frames, List<Integer> delays) {
        // step is the ceiling of frames divided by MAX_FRAMES: 150 frames give step 3 and 50 kept
        // frames, each lasting the sum of the three delays it stands for, so the total running
        // time stays the same.
        int step = Math.max(1, (frames.size() + MAX_FRAMES - 1) / MAX_FRAMES);
        List<BufferedImage> kept = new ArrayList<>();
        List<Integer> keptDelays = new ArrayList<>();
        for (int i = 0; i < frames.size(); i += step) {
            kept.add(frames.get(i));
            // Show a kept frame for as long as the ones it stood in for.
            int sum = 0;
            for (int j = i; j < Math.min(frames.size(), i + step); j++) sum += delays.get(j);
            keptDelays.add(sum);
        }

        // Every frame is a copy of the same canvas, so the first frame's size holds for all of
        // them.
        int sourceWidth = kept.get(0).getWidth();
        int sourceHeight = kept.get(0).getHeight();
        // shrink is never above 1, so small clips keep their size; a 512x300 source gives shrink
        // 0.5 and 256x150 frames.
        float shrink = Math.min(1f, (float) MAX_EDGE / Math.max(sourceWidth, sourceHeight));
        int frameWidth = Math.max(1, Math.round(sourceWidth * shrink));
        int frameHeight = Math.max(1, Math.round(sourceHeight * shrink));

        // A near-square grid: 50 frames give 8 columns and 7 rows.
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(kept.size())));
        int rows = (kept.size() + columns - 1) / columns;
        NativeImage atlas = new NativeImage(columns * frameWidth, rows * frameHeight, true);

        for (int i = 0; i < kept.size(); i++) {
            BufferedImage source = kept.get(i);
            int originX = (i % columns) * frameWidth;
            int originY = (i / columns) * frameHeight;
            // Sample instead of repainting, so a clip can be scaled down cheaply.
            for (int py = 0; py < frameHeight; py++) {
                // Nearest-neighbour sampling: target row py reads source row round(py / shrink),
                // clamped to the last row; at shrink 0.5, row 10 reads row 20.
                int sy = Math.min(sourceHeight - 1, Math.round(py / shrink));
                for (int px = 0; px < frameWidth; px++) {
                    int sx = Math.min(sourceWidth - 1, Math.round(px / shrink));
                    atlas.setPixel(originX + px, originY + py, source.getRGB(sx, sy));
                }
            }
        }

        // starts holds the running sum of the delays, so delays of 100, 150 and 150 give starts 0,
        // 100 and 250, and running ends at the 400 ms total that frameAt compares against.
        int[] starts = new int[kept.size()];
        int running = 0;
        for (int i = 0; i < kept.size(); i++) {
            starts[i] = running;
            running += keptDelays.get(i);
        }

        CyrilixSpeedrun.LOGGER.info("Clip {}: {} frames, {}x{}, {}ms",
                id, kept.size(), frameWidth, frameHeight, running);
        return new Pending(id, atlas, frameWidth, frameHeight, columns, starts, running);
    }

    /**
     * Always makes a separate ARGB image, so kept frames and the restore snapshot are unaffected
     * by later drawing on the canvas.
     */
    private static BufferedImage copyOf(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D pen = copy.createGraphics();
        pen.drawImage(source, 0, 0, null);
        pen.dispose();
        return copy;
    }

    private static void clear(Graphics2D pen, int x, int y, int width, int height) {
        Composite was = pen.getComposite();
        // The Clear composite makes the rectangle fully transparent whatever the paint colour; the
        // previous composite is then put back so later frames blend normally.
        pen.setComposite(AlphaComposite.Clear);
        pen.fillRect(x, y, width, height);
        pen.setComposite(was);
    }

    /**
     * Returns the first element with the given name in the metadata tree of the given format, or
     * null when the metadata, the tree or the element is absent.
     */
    private static IIOMetadataNode descriptor(IIOMetadata meta, String format, String name) {
        if (meta == null) return null;
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
        if (root == null) return null;
        NodeList found = root.getElementsByTagName(name);
        return found.getLength() == 0 ? null : (IIOMetadataNode) found.item(0);
    }

    private static int intAttribute(IIOMetadataNode node, String name, int fallback) {
        // Missing, empty and non-numeric attributes all give the fallback, so bad metadata never
        // stops a decode.
        String raw = node.getAttribute(name);
        if (raw == null || raw.isEmpty()) return fallback;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- cache --------------------------------------------------------------

    private static Path cachePath(Path source) {
        // The cache key is the source file name alone; the atlas and the sidecar add .png and .txt
        // to it.
        return CACHE_DIR.resolve(source.getFileName().toString());
    }

    /**
     * Needs both files to be readable. The sidecar's first line must equal CACHE_MAGIC, the second
     * holds frameWidth, frameHeight, columns and totalMs separated by spaces, and the third holds
     * the comma-separated starts. Any read or parse failure returns null, and decode then rebuilds
     * the clip from the GIF.
     */
    private static Pending readCache(String id, Path base) {
        Path atlasFile = Path.of(base.toString() + ".png");
        Path sidecar = Path.of(base.toString() + ".txt");
        if (!Files.isReadable(atlasFile) || !Files.isReadable(sidecar)) return null;

        try {
            List<String> lines = Files.readAllLines(sidecar, StandardCharsets.UTF_8);
            if (lines.size() < 3 || !CACHE_MAGIC.equals(lines.get(0))) return null;
            String[] dims = lines.get(1).split(" ");
            int frameWidth = Integer.parseInt(dims[0]);
            int frameHeight = Integer.parseInt(dims[1]);
            int columns = Integer.parseInt(dims[2]);
            int totalMs = Integer.parseInt(dims[3]);
            String[] parts = lines.get(2).split(",");
            int[] starts = new int[parts.length];
            for (int i = 0; i < parts.length; i++) starts[i] = Integer.parseInt(parts[i]);

            NativeImage atlas;
            try (InputStream in = Files.newInputStream(atlasFile)) {
                atlas = NativeImage.read(in);
            }
            return new Pending(id, atlas, frameWidth, frameHeight, columns, starts, totalMs);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Clip cache unreadable, ignoring it", e);
            return null;
        }
    }

    /**
     * Writes the atlas as a PNG and the sidecar in the three-line layout that readCache expects.
     * Failures are only logged, since the clip still plays from memory.
     */
    private static void writeCache(Path base, Pending built) {
        try {
            Files.createDirectories(base.getParent());
            built.atlas().writeToFile(Path.of(base.toString() + ".png"));
            StringBuilder starts = new StringBuilder();
            for (int i = 0; i < built.starts().length; i++) {
                if (i > 0) starts.append(',');
                starts.append(built.starts()[i]);
            }
            String sidecar = CACHE_MAGIC + "\n"
                    + built.frameWidth() + " " + built.frameHeight() + " "
                    + built.columns() + " " + built.totalMs() + "\n"
                    + starts + "\n";
            Files.writeString(Path.of(base.toString() + ".txt"), sidecar, StandardCharsets.UTF_8);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Could not cache clip", e);
        }
    }
}
