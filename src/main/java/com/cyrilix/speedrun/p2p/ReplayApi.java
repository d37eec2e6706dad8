/*
 * The download side of replays: lists the player's own matches and, for staff, everyone's, fetches
 * one match by its replay id, opens a match's traces for the 2-D viewer, and downloads whole
 * recordings for "watch in world". The lists are held here with a stamp for the screens; one-off
 * calls answer through their callbacks. Files go through ReplayStore: a trace once read is kept
 * as a .trace, a whole recording as a .vrp, checked against the listed size and SHA-256.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.replay.LoadedReplay;
import com.cyrilix.speedrun.replay.ReplayContainer;
import com.cyrilix.speedrun.replay.ReplayMatch;
import com.cyrilix.speedrun.replay.ReplayStore;
import com.cyrilix.speedrun.replay.ReplayTrace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ReplayApi {
    private ReplayApi() {}

    private static final Gson GSON = new Gson();
    private static final Duration FILE_TIMEOUT = Duration.ofMinutes(2);

    /** Downloads block, so they run here rather than on the HTTP threads. */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cyrilix-replays");
        t.setDaemon(true);
        return t;
    });

    private static final class Listing {
        List<ReplayMatch> matches;
        Boolean staff;
        String error;
    }

    private static final class One {
        ReplayMatch match;
        String error;
    }

    // ── Lists ───────────────────────────────────────────────

    /** Null until the first answer. */
    private static volatile List<ReplayMatch> mine;
    private static volatile boolean mineFailed;
    private static volatile List<ReplayMatch> everyone;
    /** What the everyone list in flight was asked for; "" drops any answer. */
    private static volatile String everyoneKey = "";
    private static volatile boolean staff;
    private static volatile long stamp;
    private static final AtomicBoolean FETCHING_MINE = new AtomicBoolean();
    /** Every file listed or opened this run; the rest of the folder is swept. */
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    public static long stamp() { return stamp; }

    public static List<ReplayMatch> mine() { return mine; }

    public static boolean mineFailed() { return mineFailed; }

    public static List<ReplayMatch> everyone() { return everyone; }

    public static boolean isStaff() { return staff || Hub.isStaff(); }

    public static void loadMine() {
        String token = MojangAuth.token();
        if (token == null) {
            mineFailed = true;
            stamp = System.currentTimeMillis();
            return;
        }
        if (!FETCHING_MINE.compareAndSet(false, true)) return;
        mineFailed = false;
        stamp = System.currentTimeMillis();
        MojangAuth.get(base() + "/replays/mine?t=" + enc(token))
                .thenApply(body -> GSON.fromJson(body, Listing.class))
                .whenComplete((got, err) -> {
                    FETCHING_MINE.set(false);
                    if (err != null || got == null || got.error != null) {
                        CyrilixSpeedrun.LOGGER.info("Could not list replays: {}",
                                err != null ? err.toString() : got == null ? "empty response" : got.error);
                        mineFailed = true;
                    } else {
                        mine = usable(got);
                        ReplayStore.keepOnly(Set.copyOf(SEEN));
                    }
                    stamp = System.currentTimeMillis();
                });
    }

    /** Everyone's matches found by the query, or only reported ones. */
    public static void loadEveryone(String query, boolean reported) {
        String token = MojangAuth.token();
        if (token == null) return;
        String q = query == null ? "" : query.trim();
        String key = q + "|" + reported;
        everyoneKey = key;
        MojangAuth.get(base() + "/replays?q=" + enc(q) + "&reported=" + reported + "&t=" + enc(token))
                .thenApply(body -> GSON.fromJson(body, Listing.class))
                .whenComplete((got, err) -> {
                    if (!key.equals(everyoneKey)) return;
                    if (err != null || got == null || got.error != null) {
                        CyrilixSpeedrun.LOGGER.info("Could not search replays: {}",
                                err != null ? err.toString() : got == null ? "empty response" : got.error);
                        return;
                    }
                    everyone = usable(got);
                    stamp = System.currentTimeMillis();
                });
    }

    public static void forgetEveryone() {
        everyoneKey = "";
        everyone = null;
        stamp = System.currentTimeMillis();
    }

    private static List<ReplayMatch> usable(Listing got) {
        if (got.staff != null) staff = got.staff;
        List<ReplayMatch> out = new ArrayList<>();
        if (got.matches != null) for (ReplayMatch m : got.matches) {
            if (m == null || !m.sanitize().isUsable()) continue;
            for (ReplayMatch.Pov pov : m.povs) SEEN.add(pov.file);
            out.add(m);
        }
        return List.copyOf(out);
    }

    /** One match by its replay id, as a leaderboard row names it. */
    public static void loadMatch(String replayId, Consumer<ReplayMatch> onOk, Consumer<String> onFailed) {
        if (replayId == null || replayId.isBlank()) {
            onFailed.accept("That run has no replay.");
            return;
        }
        String token = MojangAuth.token();
        MojangAuth.get(base() + "/replays/match?id=" + enc(replayId) + (token == null ? "" : "&t=" + enc(token)))
                .thenApply(body -> GSON.fromJson(body, One.class))
                .whenComplete((got, err) -> {
                    if (err != null || got == null) onFailed.accept("Couldn't reach the server.");
                    else if (got.error != null) onFailed.accept(got.error);
                    else if (got.match == null || !got.match.sanitize().isUsable()) onFailed.accept("That replay is gone.");
                    else onOk.accept(got.match);
                });
    }

    // ── Opening ─────────────────────────────────────────────

    /** Reads every POV's trace, and whether and for which protocol it carries a world. */
    public static void open(ReplayMatch match, Consumer<LoadedReplay> onOk, Consumer<String> onFailed) {
        if (match == null || !match.sanitize().isUsable()) {
            onFailed.accept("That replay has no recordings.");
            return;
        }
        match.outsider = !playedIn(match);
        FILES.execute(() -> {
            List<LoadedReplay.View> views = new ArrayList<>();
            for (ReplayMatch.Pov pov : match.povs) {
                SEEN.add(pov.file);
                try {
                    LoadedReplay.View view = view(pov);
                    if (view != null) views.add(view);
                } catch (Exception e) {
                    CyrilixSpeedrun.LOGGER.info("Could not read the replay of {}: {}", pov.name, e.toString());
                }
            }
            if (views.isEmpty()) onFailed.accept("Couldn't load that replay.");
            else onOk.accept(new LoadedReplay(match, views));
        });
    }

    private static boolean playedIn(ReplayMatch match) {
        MojangAuth.Identity me = MojangAuth.identity();
        String u = me == null ? null : Profiles.normalise(me.uuid);
        if (u != null) for (ReplayMatch.Player p : match.players) if (u.equals(Profiles.normalise(p.uuid))) return true;
        return false;
    }

    /** A file's first bytes, and how long the whole is; whole is set when it is all here. */
    private record Head(byte[] bytes, long length, Path whole) {}

    private static LoadedReplay.View view(ReplayMatch.Pov pov) throws IOException, InterruptedException {
        Path whole = ReplayStore.cachedWhole(pov.file, pov.bytes);
        Head head = whole != null
                ? new Head(readFile(whole, 0, ReplayContainer.HEAD_BYTES), Files.size(whole), whole)
                : fetchHead(pov);
        byte[] cached = ReplayStore.cachedTrace(pov.file);
        byte[] trace = cached;
        boolean world = false;
        int protocol = 0;
        if (!ReplayContainer.isContainer(head.bytes())) {
            // A bare trace: the file is the trace.
            if (trace == null) trace = section(pov, head, 0, head.length());
        } else {
            ReplayContainer.Header header = ReplayContainer.readHeader(head.bytes(), head.length());
            if (header == null) return null;
            ReplayContainer.Section t = header.find(ReplayContainer.SECTION_TRACE);
            ReplayContainer.Section m = header.find(ReplayContainer.SECTION_META);
            if (trace == null && t != null) trace = section(pov, head, t.offset(), t.length());
            ReplayContainer.Meta meta = m == null ? null : ReplayContainer.decodeMeta(section(pov, head, m.offset(), m.length()));
            world = header.hasWorld();
            protocol = meta == null ? 0 : meta.protocol();
        }
        ReplayTrace decoded = ReplayTrace.decodeBytes(trace, ReplayTrace.MAX_DECOMPRESSED_REMOTE);
        if (decoded == null) return null;
        if (cached == null) ReplayStore.saveTrace(pov.file, trace);
        return new LoadedReplay.View(pov, decoded, world, protocol);
    }

    /** The head of a file on the relay; a server that ignores the range sends it all, of which the head is kept. */
    private static Head fetchHead(ReplayMatch.Pov pov) throws IOException, InterruptedException {
        long[] length = {pov.bytes};
        byte[] bytes = fetchRange(pov, 0, ReplayContainer.HEAD_BYTES, length);
        return new Head(bytes, length[0] > 0 ? length[0] : bytes.length, null);
    }

    /** A part of the file: from the head when it lies there, else from disk or the relay. */
    private static byte[] section(ReplayMatch.Pov pov, Head head, long offset, long length) throws IOException, InterruptedException {
        // Traces and metadata are small; anything larger is not one.
        if (length <= 0 || length > ReplayTrace.MAX_FILE_BYTES) throw new IOException("section of " + length + " bytes");
        if (offset + length <= head.bytes().length) {
            byte[] out = new byte[(int) length];
            System.arraycopy(head.bytes(), (int) offset, out, 0, (int) length);
            return out;
        }
        if (head.whole() != null) return readFile(head.whole(), offset, (int) length);
        return fetchRange(pov, offset, (int) length, new long[1]);
    }

    private static byte[] readFile(Path file, long offset, int length) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            byte[] out = new byte[(int) Math.max(0, Math.min(length, in.length() - offset))];
            in.seek(offset);
            in.readFully(out);
            return out;
        }
    }

    /**
     * Up to length bytes from offset. A 206 answers the range; a 200 sends the whole file, which is
     * skipped through. length[0] in total gets the file's full size when the answer tells it.
     */
    private static byte[] fetchRange(ReplayMatch.Pov pov, long offset, int length, long[] total) throws IOException, InterruptedException {
        HttpRequest request = MojangAuth.request(urlOf(pov)).timeout(FILE_TIMEOUT)
                .header("Range", "bytes=" + offset + "-" + (offset + length - 1)).GET().build();
        HttpResponse<InputStream> response = MojangAuth.http().send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            int status = response.statusCode();
            if (status == 200) {
                response.headers().firstValueAsLong("content-length").ifPresent(n -> total[0] = n);
                in.skipNBytes(offset);
            } else if (status == 206) {
                response.headers().firstValue("content-range").ifPresent(r -> {
                    int slash = r.lastIndexOf('/');
                    if (slash >= 0 && !r.endsWith("*")) total[0] = Long.parseLong(r.substring(slash + 1).trim());
                });
            } else {
                throw new IOException("HTTP " + status);
            }
            return in.readNBytes(length);
        }
    }

    // ── Whole recordings ────────────────────────────────────

    /**
     * One path per view, in view order, null where a view has no world or its download failed.
     * done is always called; progress gets bytes so far and bytes in all.
     */
    public static void fetchWorlds(LoadedReplay replay, BiConsumer<Long, Long> progress, Consumer<List<Path>> done) {
        FILES.execute(() -> {
            List<LoadedReplay.View> views = replay.views();
            long total = 0;
            for (LoadedReplay.View v : views) if (v.world()) total += Math.max(0, v.pov().bytes);
            long[] got = {0};
            List<Path> paths = new ArrayList<>();
            for (LoadedReplay.View v : views) {
                Path path = null;
                if (v.world()) {
                    try {
                        path = fetchWhole(v.pov(), got, total, progress);
                    } catch (Exception e) {
                        CyrilixSpeedrun.LOGGER.info("Could not download the world of {}: {}", v.name(), e.toString());
                    }
                }
                paths.add(path);
            }
            done.accept(paths);
        });
    }

    private static Path fetchWhole(ReplayMatch.Pov pov, long[] got, long total, BiConsumer<Long, Long> progress) throws Exception {
        Path cached = ReplayStore.cachedWhole(pov.file, pov.bytes);
        if (cached != null) {
            got[0] += Math.max(0, pov.bytes);
            progress.accept(got[0], total);
            return cached;
        }
        ReplayStore.ensureFolder();
        Path writing = ReplayStore.downloading(pov.file);
        if (writing == null) return null;
        HttpRequest request = MojangAuth.request(urlOf(pov)).timeout(FILE_TIMEOUT).GET().build();
        HttpResponse<InputStream> response = MojangAuth.http().send(request, HttpResponse.BodyHandlers.ofInputStream());
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long written = 0;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(writing)) {
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            byte[] chunk = new byte[64 * 1024];
            for (int n; (n = in.read(chunk)) > 0; ) {
                written += n;
                if (written > ReplayContainer.MAX_FILE_BYTES) throw new IOException("file too large");
                out.write(chunk, 0, n);
                sha.update(chunk, 0, n);
                got[0] += n;
                progress.accept(got[0], total);
            }
        }
        String digest = HexFormat.of().formatHex(sha.digest());
        if ((pov.bytes > 0 && written != pov.bytes) || (!pov.sha256.isEmpty() && !pov.sha256.equals(digest))) {
            Files.deleteIfExists(writing);
            throw new IOException("the download does not match its listing");
        }
        return ReplayStore.keepWhole(pov.file, writing);
    }

    // ── Plumbing ────────────────────────────────────────────

    /** Where a POV's file lies; the token goes along only to the relay itself. */
    private static String urlOf(ReplayMatch.Pov pov) throws IOException {
        String base = base();
        String url = pov.url.isBlank() ? "/replays/file/" + pov.file : pov.url;
        if (url.startsWith("/")) url = base + url;
        if (!url.startsWith("https://") && !url.startsWith("http://")) throw new IOException("no usable address");
        String token = MojangAuth.token();
        if (token != null && url.startsWith(base + "/")) url += (url.contains("?") ? "&" : "?") + "t=" + enc(token);
        return url;
    }

    private static String base() {
        return MojangAuth.httpBase(ConfigManager.get().relayUrl);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
