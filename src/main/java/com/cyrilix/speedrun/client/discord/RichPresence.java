/*
 * Mirrors the player's current activity onto their Discord profile, using two threads that share
 * only the volatile fields wanted and enabled. On the client thread, tick() runs build() every
 * 20th tick, which walks a priority chain of game states and serializes the resulting activity
 * object to a string. The daemon worker in loop() wakes each second, connects and handshakes when
 * there is something to show, waits for Discord's READY event, then sends SET_ACTIVITY whenever
 * the string differs from the one last sent, at most once every SEND_GAP_MS. start() must have
 * been called for anything to be sent; settingChanged() switches the feature on or off at runtime.
 */
package com.cyrilix.speedrun.client.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.ClientState;
import com.cyrilix.speedrun.client.Spectating;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.screen.FindMatchScreen;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.session.Session;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Shows what the player is doing on their Discord profile, by sending
 * {@code SET_ACTIVITY} commands over Discord's local IPC.
 */
public final class RichPresence {

    /** The Discord application's client id. */
    private static final String CLIENT_ID = "YOUR_DISCORD_CLIENT_ID";

    /**
     * Target of the first profile button.
     */
    private static final String GET_CYRILIX = "https://speedrun-mod.example";

    /** Minimum time between two status updates sent to Discord. */
    private static final long SEND_GAP_MS = 4000L;

    /** How long to wait before trying to find Discord again after it wasn't there. */
    private static final long RETRY_MS = 15_000L;

    /** What we want Discord to show, not necessarily what it has heard. */
    private static volatile String wanted;
    /**
     * Written by start() and settingChanged() on the caller's thread; the worker reads it every
     * second.
     */
    private static volatile boolean enabled;
    /**
     * Null until the first start(); later calls only refresh enabled.
     */
    private static Thread worker;
    /**
     * Never reset in this class, so only the first error reply Discord sends is logged.
     */
    private static boolean loggedRefusal;

    /** Client ticks seen so far; the status is rebuilt every 20th. */
    private static int tickCount;

    /**
     * When this class was loaded, in Unix seconds: the fallback start time for the
     * elapsed-time display outside runs.
     */
    private static final long LAUNCHED = System.currentTimeMillis() / 1000;

    /**
     * The current run's start in Unix seconds, so Discord's timer counts the run
     * time up. Zero while not running.
     */
    private static long runStart;

    /** The coin's image key in the Discord application's assets. */
    private static final String COIN = "cyrilix_coin";

    private RichPresence() {}

    /** Starts the background thread that keeps Discord up to date. Safe to call twice: no-op. */
    public static void start() {
        // Refreshed before the early return, so a repeat call still picks up the current config
        // value.
        enabled = ConfigManager.get().discordStatus;
        if (worker != null) return;
        // The thread is a daemon so it never keeps the process alive, and it runs at minimum
        // priority to stay out of the game's way.
        worker = new Thread(RichPresence::loop, "cyrilix-discord-status");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Responds to the player ticking or unticking the box; when off, the status
     * is cleared.
     */
    public static void settingChanged() {
        enabled = ConfigManager.get().discordStatus;
        // A null status makes the worker send an empty activity, which clears the profile, and
        // then disconnect.
        if (!enabled) wanted = null;
    }

    /** Called once per client tick; only does work every 20 ticks. */
    public static void tick(Minecraft minecraft) {
        // Ticks 1 to 19 return here and tick 20 builds, so the status is rebuilt about once a
        // second at the usual 20 ticks per second.
        if (++tickCount % 20 != 0) return;

        if (!enabled) {
            wanted = null;
            return;
        }
        try {
            // Stored as a string so the worker can tell with equals() whether anything changed,
            // and an identical status is never resent.
            wanted = build(minecraft).toString();
        } catch (RuntimeException e) {
            // a presence failure must never touch the game
            CyrilixSpeedrun.LOGGER.debug("Could not update Discord status", e);
        }
    }

    /**
     * The first matching state wins: replay, spectating, a ranked non-solo session, a running run,
     * a lobby session, searching, then the menu. Every state starts with the launch time as its
     * timer and timed set to true; only a ranked 1v1 turns the timer off.
     */
    private static JsonObject build(Minecraft minecraft) {
        String details;
        String state = null;
        long start = LAUNCHED;
        boolean timed = true;
        boolean inRun = false;
        int partySize = 0;
        int partyMax = 0;

        MojangAuth.Profile profile = MojangAuth.knownProfile();

        if (ReplayPlayback.isActive()) {
            details = bold("Watching a replay");
        } else if (Spectating.isActive()) {
            String who = Spectating.racer();
            // A missing or blank racer name falls back to the generic line.
            details = who == null || who.isBlank()
                    ? bold("Spectating a match") : bold("Spectating") + " " + who;
        } else if (Session.isActive() && Session.isRanked() && !Session.isRankedSolo()) {
            // A ranked 1v1 shows no timer.
            details = bold("Ranked 1v1");
            timed = false;
        } else if (ClientState.isRunning()) {
            inRun = true;

            RunMode mode = RunMode.current();
            // Practice overrides whatever the run mode would show.
            String modeName = bold(Practice.isActive() ? "Practice"
                    : switch (mode) {
                        case RANKED_SOLO, SOLO -> "Solo";
                        case RANKED_MATCH -> "Ranked 1v1";
                        case PUBLIC -> "Unranked Match";
                        case PRIVATE -> "Private Lobby";
                    });
            String item = Session.isSetSeed() ? "Set Seed" : ClientState.targetName().getString();
            // A blank target leaves only the mode name, with no trailing colon.
            details = item.isBlank() ? modeName : modeName + ": " + item;

            // Subline: the opponents in a versus run, else the difficulty.
            List<String> opponents = rivals();
            // One rival gives "vs Name"; three rivals give "vs 3 players"; a solo mode or no
            // rivals falls through to the difficulty.
            if (mode.isVersus() && opponents.size() == 1) state = "vs " + opponents.getFirst();
            else if (mode.isVersus() && opponents.size() > 1)
                state = "vs " + opponents.size() + " players";
            else state = ClientState.difficulty().displayName();

            // An unranked match shows a party of two.
            if (mode == RunMode.PUBLIC) {
                // Always reported as full, two of two.
                partySize = 2;
                partyMax = 2;
            }

            // Discord counts up from the run's start. Only move it when it drifts
            // by more than a few seconds, so the timer doesn't jitter.
            long began = System.currentTimeMillis() / 1000 - ClientState.elapsedSeconds();
            // Example: at 1000 s with 100 s elapsed, began is 900; a later refresh computing 901
            // drifts by 1 and keeps 900, while a restarted run computing 950 drifts by 50 and
            // moves the timer.
            if (runStart == 0 || Math.abs(began - runStart) > 3) runStart = began;
            start = runStart;
        } else if (Session.isActive()) {
            boolean unranked = Session.isPublicMatch();
            details = bold(unranked ? "Unranked Match" : "Private Lobby");
            List<String> opponents = rivals();
            // An unranked lobby with one rival reads "vs Name"; otherwise a count is shown, "1
            // player in lobby" or "3 players in lobby".
            state = opponents.isEmpty()
                    ? "Waiting for players"
                    : unranked && opponents.size() == 1
                            ? "vs " + opponents.getFirst()
                            : opponents.size()
                                    + (opponents.size() == 1 ? " player" : " players")
                                    + " in lobby";
        } else if (searching(minecraft)) {
            details = bold("Searching for a match");
        } else {
            details = bold("In the menu");
            state = menuLine(profile);
        }

        // Outside a run the run clock starts over.
        if (!inRun) runStart = 0;

        JsonObject activity = new JsonObject();
        activity.addProperty("type", 0); // Playing
        activity.addProperty("details", cut(details));
        // The state line is left out entirely when there is nothing to show.
        if (state != null && !state.isBlank()) activity.addProperty("state", cut(state));
        if (timed) {
            JsonObject timestamps = new JsonObject();
            // Unix seconds; Discord counts up from this moment.
            timestamps.addProperty("start", start);
            activity.add("timestamps", timestamps);
        }
        if (partyMax > 0) {
            JsonObject party = new JsonObject();
            // Built from the launch time, so the id stays the same across every update from this
            // process.
            party.addProperty("id", "cyrilix-" + LAUNCHED);
            JsonArray size = new JsonArray();
            size.add(partySize);
            size.add(partyMax);
            party.add("size", size);
            activity.add("party", party);
        }

        // Large image: the emblem, with the rank as its text, and the coin as the
        // small image; without an emblem the coin is the large image.
        JsonObject assets = new JsonObject();

        String emblem = emblemAsset(profile);
        // A profile at level 12 gives " | Level 12"; an unknown or zero level adds nothing.
        String level = profile != null && profile.level > 0 ? " | Level " + profile.level : "";
        if (emblem != null) {
            assets.addProperty("large_image", emblem);
            assets.addProperty("large_text", cut(rankLine(profile)));
            assets.addProperty("small_image", COIN);
            assets.addProperty("small_text", cut("Cyrilix Speedrun" + level));
        } else {
            assets.addProperty("large_image", COIN);
            assets.addProperty("large_text", cut("Cyrilix Speedrun" + level));
        }
        activity.add("assets", assets);

        JsonArray buttons = new JsonArray();
        buttons.add(button("Get Cyrilix Speedrun", GET_CYRILIX));
        buttons.add(button("Join the Discord", "https://discord.gg/INVITE_CODE"));
        activity.add("buttons", buttons);
        return activity;
    }

    /** The names of everyone else in the current lobby. */
    private static List<String> rivals() {
        // Drops null names and the local player's name; duplicates are kept, so two racers with
        // the same name count twice.
        return Session.racers().stream()
                .map(racer -> racer.name)
                .filter(name -> name != null && !name.equals(Session.localName()))
                .toList();
    }

    /** The menu subline: the player's level and how many collection items they've found. */
    private static String menuLine(MojangAuth.Profile profile) {
        // Level 5 with 30 of 1200 items found gives "Level 5 | 30/1,200 items found"; with neither
        // part available it returns null, which build() treats as no state line.
        List<String> parts = new ArrayList<>();
        if (profile != null && profile.level > 0) parts.add("Level " + profile.level);
        int found = CollectionBook.found();
        int total = ItemTiers.collection().size();
        if (found > 0 && total > 0) {
            parts.add(NUMBER.format(found) + "/" + NUMBER.format(total) + " items found");
        }
        return parts.isEmpty() ? null : String.join(" | ", parts);
    }

    /**
     * The Discord image key for the player's emblem: the worn emblem if Discord has
     * an image for it, else the rank mark, else null.
     */
    private static String emblemAsset(MojangAuth.Profile profile) {
        // Example: a worn "emblem.corvina" whose rankOf is null strips to "corvina", which is
        // owned, so it returns "emblem_corvina". Emblem mode "rank" skips the worn emblem and goes
        // straight to the rank mark.
        if (profile == null) return null;
        String worn = profile.emblem;
        if (worn != null && !worn.isBlank() && !"rank".equals(profile.emblemMode)) {
            String rank = Cosmetics.rankOf(worn);
            if (rank != null) return "rank_" + rank.toLowerCase(Locale.ROOT);
            // Accept the emblem id with or without its "emblem." prefix.
            String set = worn.startsWith("emblem.") ? worn.substring("emblem.".length()) : worn;
            if (OWNED_EMBLEMS.contains(set)) return "emblem_" + set;
        }
        // The speed title, then the speed-king flag, take the place of the plain rank; speedKing
        // with no title gives "rank_speed_king".
        if (profile.placed && profile.rank != null) {
            String rung = profile.speedTitle != null && !profile.speedTitle.isBlank()
                    ? profile.speedTitle : profile.speedKing ? "speed_king" : profile.rank;
            return "rank_" + rung.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /** Emblems that have their own image in the Discord application. */
    private static final java.util.Set<String> OWNED_EMBLEMS = java.util.Set.of("speed_god", "corvina");

    /** The player's rank, rating and leaderboard position, or "Unranked". */
    private static String rankLine(MojangAuth.Profile profile) {
        // rankName "Gold", rating 1532 and position 7 give "Gold | 1,532 Elo | #7"; a speed key
        // missing from SPEED_TITLES falls back to the rank name.
        if (profile == null || !profile.placed || profile.rankName == null) return "Unranked";
        // A speed title is shown in place of the rank name.
        String speed = profile.speedTitle != null && !profile.speedTitle.isBlank()
                ? profile.speedTitle : profile.speedKing ? "speed_king" : null;
        StringBuilder line = new StringBuilder(speed != null
                ? SPEED_TITLES.getOrDefault(speed, profile.rankName)
                : profile.rankName);
        if (profile.rating != null) line.append(" | ").append(NUMBER.format(profile.rating)).append(" Elo");
        if (profile.position != null && profile.position > 0) line.append(" | #").append(profile.position);
        return line.toString();
    }

    /**
     * US grouping is used whatever the player's locale, so 1532 always prints as "1,532".
     */
    private static final NumberFormat NUMBER = NumberFormat.getIntegerInstance(Locale.US);

    /** Display names of the speed titles. */
    private static final java.util.Map<String, String> SPEED_TITLES = java.util.Map.of(
            "speed_king", "Speed King",
            "speed_prince", "Speed Prince",
            "speed_knight", "Speed Knight",
            "speed_squire", "Speed Squire");

    /** Turns ASCII letters and digits into their Unicode sans-serif bold forms. */
    static String bold(String text) {
        // Each result is a supplementary code point, stored as two UTF-16 chars; 'C' becomes
        // 0x1D5D4 + 2, and "Ranked 1v1" grows from 10 to 19 chars, which counts against cut()'s
        // limit.
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= 'A' && c <= 'Z') out.appendCodePoint(0x1D5D4 + (c - 'A'));
            else if (c >= 'a' && c <= 'z') out.appendCodePoint(0x1D5EE + (c - 'a'));
            else if (c >= '0' && c <= '9') out.appendCodePoint(0x1D7EC + (c - '0'));
            else out.append(c);
        }
        return out.toString();
    }

    private static boolean searching(Minecraft minecraft) {
        // The null guard covers the case where the client has no gui yet.
        Screen screen = minecraft.gui == null ? null : minecraft.gui.screen();
        return screen instanceof FindMatchScreen find && find.searching();
    }

    private static JsonObject button(String label, String url) {
        JsonObject button = new JsonObject();
        button.addProperty("label", label);
        button.addProperty("url", url);
        return button;
    }

    /** Pads presence strings to at least 2 characters and cuts them to 127. */
    private static String cut(String text) {
        // A single character "A" is padded to "A "; a 200-char string is trimmed to its first 127
        // chars.
        String value = text.length() < 2 ? text + " " : text;
        return value.length() > 127 ? value.substring(0, 127) : value;
    }

    // -------------------------------------------------------------------------
    // The worker: finds Discord, shakes hands, then keeps the presence current.
    // -------------------------------------------------------------------------

    private static void loop() {
        // All connection state is local to the worker thread; only wanted, enabled and
        // loggedRefusal are shared with other code.
        DiscordIpc ipc = null;
        boolean ready = false;
        long lastTry = 0;
        long lastSend = 0;
        String sent = null;
        boolean cleared = true;

        while (true) {
            try {
                // Sleeping at the top sets the one-second pace, and an interrupt here ends the
                // worker.
                Thread.sleep(1000L);
                long now = System.currentTimeMillis();
                // Read once per pass so every decision below sees the same value even if tick()
                // replaces it meanwhile.
                String activity = enabled ? wanted : null;

                // Not connected: try to find Discord, at most once per RETRY_MS.
                if (ipc == null) {
                    // No connection is made while there is nothing to show.
                    if (activity == null || now - lastTry < RETRY_MS) continue;
                    lastTry = now;
                    // If open() throws, the catch below leaves ipc null, and lastTry is already
                    // set, so the next attempt waits RETRY_MS.
                    ipc = DiscordIpc.open();
                    ready = false;
                    sent = null;
                    ipc.write(DiscordIpc.HANDSHAKE, "{\"v\":1,\"client_id\":\"" + CLIENT_ID + "\"}");
                    continue;
                }

                // A PING is answered with a PONG carrying the same body.
                for (DiscordIpc.Frame frame : ipc.poll()) {
                    if (frame.op() == DiscordIpc.PING) {
                        ipc.write(DiscordIpc.PONG, frame.json());
                    } else if (frame.op() == DiscordIpc.CLOSE) {
                        // Thrown so the shared catch block tears the connection down and resets
                        // the state.
                        throw new IOException("Discord closed the connection");
                    } else if (frame.op() == DiscordIpc.FRAME && isReady(frame.json())) {
                        ready = true;
                    } else if (frame.op() == DiscordIpc.FRAME
                            && !loggedRefusal
                            && frame.json().contains("\"ERROR\"")) {
                        loggedRefusal = true;
                        CyrilixSpeedrun.LOGGER.info("Discord rejected the status: {}", frame.json());
                    }
                }

                if (!ready) {
                    // lastTry dates from the connect, so READY must arrive within about 10 s of
                    // the handshake or the connection is dropped.
                    if (now - lastTry > 10_000L) throw new IOException("no response from Discord");
                    continue;
                }

                if (activity == null) {
                    if (!cleared) {
                        // A SET_ACTIVITY with no activity field clears the profile; cleared keeps
                        // it from being resent every second.
                        ipc.write(DiscordIpc.FRAME, command(null));
                        cleared = true;
                        sent = null;
                    }
                    // Disabled means disconnect entirely; enabled with nothing wanted keeps the
                    // connection open.
                    if (!enabled) {
                        ipc.close();
                        ipc = null;
                    }
                    continue;
                }

                // Send changes, but no more often than SEND_GAP_MS.
                if (!activity.equals(sent) && now - lastSend >= SEND_GAP_MS) {
                    ipc.write(DiscordIpc.FRAME, command(activity));
                    sent = activity;
                    cleared = false;
                    lastSend = now;
                }
            } catch (InterruptedException interrupted) {
                return;
            } catch (Exception gone) {
                // Any failure, including a timed-out write or a bad frame, drops the connection.
                // Because lastTry dates from the last connect, a failure more than 15 s after it
                // reconnects on the next pass.
                if (ipc != null) ipc.close();
                ipc = null;
                ready = false;
                sent = null;
                cleared = true;
            }
        }
    }

    /**
     * Malformed JSON, or an evt that is not a string, yields false rather than an exception.
     */
    private static boolean isReady(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject()
                    && parsed.getAsJsonObject().has("evt")
                    && "READY".equals(parsed.getAsJsonObject().get("evt").getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String command(String activity) {
        JsonObject args = new JsonObject();
        // Discord ties the presence to this process.
        args.addProperty("pid", ProcessHandle.current().pid());
        // The stored string is parsed back into a JSON tree so it nests as an object, not as a
        // quoted string.
        if (activity != null) args.add("activity", JsonParser.parseString(activity));

        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        // A fresh random nonce is generated for every command.
        command.addProperty("nonce", UUID.randomUUID().toString());
        return command.toString();
    }
}
