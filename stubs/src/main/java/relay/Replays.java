// Stand-in for the mod's relay server: the replays it offers, read from a folder. Each match is a <name>.json holding a
// ReplayMatch (match, kind, band, itemId, startedAt, endedAt, outcome, winner, winnerName, winnerCentis, reports, players,
// povs with uuid, name, file, centis, finished, mc); each POV's file lies beside it as <file>.vrp. The relay adds
// each file's bytes and sha256, the match id (the json's name when missing) and the players (from the POVs when missing).
package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

final class Replays {
    /** The folder, or null: no replays. */
    Path dir;
    private final Map<String, String> digests = new HashMap<>();

    /** The file of a POV, when the name is a file id and it is there. */
    Path file(String name) {
        if (dir == null || !name.matches("[0-9a-f]{32}")) return null;
        Path path = dir.resolve(name + ".vrp");
        return Files.isRegularFile(path) ? path : null;
    }

    Object mine(User me) {
        return listing(all().stream().filter(m -> playedBy(m, me.uuid)).toList());
    }

    Object search(String q, boolean reported) {
        if (reported) throw new State.No(403, "Only staff can see reported replays.");
        String query = q.trim().toLowerCase(Locale.ROOT);
        return listing(all().stream().filter(m -> query.isEmpty() || text(m, "match").toLowerCase(Locale.ROOT).contains(query)
                || names(m).stream().anyMatch(n -> n.toLowerCase(Locale.ROOT).contains(query))).toList());
    }

    Object match(String id) {
        for (JsonObject m : all()) {
            boolean pov = false;
            for (JsonElement p : m.getAsJsonArray("povs")) pov |= text(p.getAsJsonObject(), "file").equals(id);
            if (pov || text(m, "match").equals(id)) return State.m("match", m);
        }
        throw new State.No(404, "No such replay.");
    }

    private static Object listing(List<JsonObject> matches) {
        return State.m("matches", matches, "staff", false);
    }

    /** Every match in the folder, newest first. */
    private List<JsonObject> all() {
        List<JsonObject> out = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path json : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                try {
                    out.add(read(json));
                } catch (IOException | RuntimeException e) {
                    System.out.println("Replay " + json.getFileName() + " skipped: " + e);
                }
            }
        } catch (IOException e) {
            System.out.println("Replays folder unreadable: " + e);
        }
        out.sort(Comparator.comparingLong((JsonObject m) -> m.has("endedAt") ? m.get("endedAt").getAsLong() : 0).reversed());
        return out;
    }

    private JsonObject read(Path json) throws IOException {
        JsonObject m = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        if (!m.has("match")) m.addProperty("match", json.getFileName().toString().replaceFirst("\\.json$", ""));
        JsonArray povs = new JsonArray();
        JsonArray players = new JsonArray();
        for (JsonElement e : m.has("povs") ? m.getAsJsonArray("povs") : new JsonArray()) {
            JsonObject pov = e.getAsJsonObject();
            Path file = file(text(pov, "file"));
            if (file == null) continue;
            pov.addProperty("bytes", Files.size(file));
            pov.addProperty("sha256", digest(file));
            povs.add(pov);
            JsonObject player = new JsonObject();
            player.addProperty("uuid", text(pov, "uuid"));
            player.addProperty("name", text(pov, "name"));
            players.add(player);
        }
        m.add("povs", povs);
        if (!m.has("players")) m.add("players", players);
        return m;
    }

    private String digest(Path file) throws IOException {
        String key = file + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
        String known = digests.get(key);
        if (known != null) return known;
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] chunk = new byte[1 << 16];
            for (int n; (n = in.read(chunk)) > 0; ) sha.update(chunk, 0, n);
            String hex = HexFormat.of().formatHex(sha.digest());
            digests.put(key, hex);
            return hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean playedBy(JsonObject m, String uuid) {
        for (JsonElement p : m.getAsJsonArray("players")) {
            if (text(p.getAsJsonObject(), "uuid").replace("-", "").toLowerCase(Locale.ROOT).equals(uuid)) return true;
        }
        return false;
    }

    private static List<String> names(JsonObject m) {
        List<String> out = new ArrayList<>();
        for (JsonElement p : m.getAsJsonArray("players")) out.add(text(p.getAsJsonObject(), "name"));
        return out;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
