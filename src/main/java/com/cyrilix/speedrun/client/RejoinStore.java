/*
 * Persists the current match as JSON so that a later launch can offer to rejoin it. While a
 * rejoinable match runs, tick records the open singleplayer world folder and, at most once per
 * second, builds a Saved from Session and ClientState, keeps it in memory as loaded, and
 * overwrites the file. load reads the file back, and offered filters that record through the
 * deadline, active-session and world-existence checks. asRejoinable and policyFor turn an accepted
 * record back into session inputs. clear drops the memory copy and the file together and resets
 * every throttle, so the next match is saved and logged afresh.
 */
package com.cyrilix.speedrun.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.MatchRules;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The last running match, kept on disk so this game can drop in again.
 *
 * Stored in `config/cyrilix_speedrun_rejoin.json`, one match at a time, and
 * rewritten about once a second while a match runs in singleplayer, so a crash
 * leaves it at most a second stale. Offered only while the rejoin window is not
 * yet past, no match is active, and the race world is still on disk; cleared
 * once the window expires.
 */
public final class RejoinStore {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final Path FILE = Paths.get("config", "cyrilix_speedrun_rejoin.json");
  /**
   * Spacing between disk writes in tick.
   */
  private static final long REFRESH_MS = 1000L;

  /** Everything needed to ask the room back. */
  public static final class Saved {
    public String roomCode = "";
    public com.cyrilix.speedrun.game.Difficulty band = com.cyrilix.speedrun.game.Difficulty.MEDIUM;
    /** The world's difficulty, by its enum name. */
    public String worldDifficulty = "NORMAL";
    public boolean includeEasier;
    public long salt;
    public String levelId = "";
    public String targetId = "";
    public com.cyrilix.speedrun.game.Difficulty difficulty = com.cyrilix.speedrun.game.Difficulty.MEDIUM;
    public DimensionPool dimension = DimensionPool.ANY;
    public int rerollsUsed;
    /** The client time the run started (UNIX ms). */
    public long runStartedAt;
    /** The client time of the last save (UNIX ms); the rejoin window runs from it. */
    public long aliveAt;
    /**
     * Default used when the file lacks the field, because Gson builds Saved through its
     * no-argument constructor; tick always overwrites it with Session.rejoinWindowMs().
     */
    public long windowMs = 60_000L;
    /** The other player's name, or empty. */
    public String opponent = "";

    /** Offerable until this time (UNIX ms). */
    public long deadline() {
      // A negative window counts as zero, so the deadline never falls before aliveAt; e.g. aliveAt
      // 1000 with windowMs 60000 gives 61000.
      return aliveAt + Math.max(0L, windowMs);
    }

    /** A record is real when it names a match that once ran. */
    public boolean usable() {
      // runStartedAt is 0 by default, so a record that never had a run written into it is
      // rejected.
      return !roomCode.isBlank() && isWorldName(levelId) && runStartedAt > 0L;
    }

    /** A single clean folder name, so one cannot point out of saves/. */
    private static boolean isWorldName(String levelId) {
      // Rejects null, blank, "." and "..", and any name with a forward or back slash, leaving a
      // single path segment.
      return levelId != null && !levelId.isBlank()
          && !".".equals(levelId) && !"..".equals(levelId)
          && !levelId.contains("/") && !levelId.contains("\\");
    }
  }

  /**
   * The record that is offered and the one tick last wrote; null when nothing is saved or the file
   * failed validation.
   */
  private static Saved loaded;
  /** The folder name of the singleplayer world that is open now. */
  private static volatile String currentLevelId = "";
  /**
   * Earliest time of the next write; 0 lets the first eligible tick write at once.
   */
  private static long nextWriteAt;
  /**
   * Makes the "Saved rejoin" line log once per match, until clear resets it.
   */
  private static boolean announced;

  private RejoinStore() {}

  /** Best-effort read of the saved match. */
  public static void load() {
    // Reset first, so a missing, unreadable or unusable file leaves nothing offered.
    loaded = null;
    if (!Files.exists(FILE)) {
      return;
    }
    try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
      Saved saved = GSON.fromJson(reader, Saved.class);
      // fromJson can return null, e.g. for an empty file; an unusable record is ignored in memory
      // but the file itself stays.
      if (saved != null && saved.usable()) {
        loaded = saved;
      }
    } catch (Exception e) {
      CyrilixSpeedrun.LOGGER.warn("Could not read saved match", e);
    }
  }

  /**
   * The match to offer now, or nothing. Only when no match is active, the
   * window is not up, and the world is really there.
   */
  public static Saved offered(Minecraft minecraft) {
    Saved saved = loaded;
    if (saved == null) {
      return why(null, "no saved match");
    }
    if (System.currentTimeMillis() >= saved.deadline()) {
      // Clearing here also deletes the file, so an expired match is not loaded again on the next
      // launch.
      clear();
      return why(null, "rejoin window expired");
    }
    if (Session.isActive()) {
      return why(null, "this game is already in a match");
    }
    // Checked last because it may touch the disk, though the answer is cached.
    if (!levelExists(minecraft, saved.levelId)) {
      return why(null, "race world '" + saved.levelId + "' is missing");
    }
    return why(saved, "");
  }

  private static String lastReason = "";

  /** Logs the offer or the reason against it, only when that changes. */
  private static Saved why(Saved offer, String reason) {
    // Every offer shares the key "offering", so a repeated offer logs once, while each switch
    // between reasons or to an offer logs again.
    String now = offer != null ? "offering" : reason;
    if (now.equals(lastReason)) {
      return offer;
    }
    lastReason = now;
    if (offer != null) {
      CyrilixSpeedrun.LOGGER.info("Offering rejoin");
    } else {
      CyrilixSpeedrun.LOGGER.info("No rejoin available: {}", reason);
    }
    return offer;
  }

  /** Seconds left in the window, between now and the deadline, never negative. */
  public static int secondsLeft(Saved saved) {
    // Integer division truncates, so 1999 ms left shows as 1 second; past the deadline the
    // difference is negative and floors to 0.
    return saved == null ? 0
        : (int) Math.max(0, (saved.deadline() - System.currentTimeMillis()) / 1000);
  }

  /** Cache length for the disk check, so the per-tick lookup stays cheap. */
  private static final long LEVEL_CHECK_MS = 1000L;
  private static long levelCheckedAt;
  private static boolean levelWasThere;

  /** Whether the race world is still on disk; the answer is reused for a second. */
  private static boolean levelExists(Minecraft minecraft, String levelId) {
    long now = System.currentTimeMillis();
    // clear zeroes levelCheckedAt, so the first check after it always reads the disk again.
    if (now - levelCheckedAt < LEVEL_CHECK_MS) {
      return levelWasThere;
    }
    levelCheckedAt = now;
    try {
      LevelStorageSource source = minecraft.getLevelSource();
      levelWasThere = source != null && source.levelExists(levelId);
    } catch (Exception e) {
      CyrilixSpeedrun.LOGGER.debug("Could not check for world '{}'", levelId, e);
      levelWasThere = false; // unknown counts as gone, so no prompt to a missing world
    }
    return levelWasThere;
  }

  /**
   * Keep this client's match record fresh, once a second, while a match runs here.
   * Rewritten so a crash still leaves one at most a second old; singleplayer only.
   */
  public static void tick(Minecraft minecraft) {
    // Runs before every check below, so the world folder is known even before a match holds a
    // rejoin.
    rememberOpenWorld(minecraft);
    // Only a match that can still be rejoined is saved.
    if (!Session.holdsRejoin()) {
      return;
    }
    // A record needs both a known world folder and a running match clock.
    if (currentLevelId.isEmpty() || !ClientState.isRunning()) {
      return;
    }
    long now = System.currentTimeMillis();
    if (now < nextWriteAt) {
      return;
    }
    // The next write time is set before wouldRejoin, so a null result still waits a full second
    // before the next try.
    nextWriteAt = now + REFRESH_MS;
    Session.Rejoinable back = Session.wouldRejoin();
    if (back == null) {
      return;
    }
    Saved saved = new Saved();
    saved.roomCode = back.roomCode();
    saved.band = back.band();
    saved.levelId = currentLevelId;
    saved.targetId = ClientState.targetId();
    saved.difficulty = ClientState.difficulty();
    saved.dimension = Session.activeDimension();
    saved.rerollsUsed = ClientState.rerollsUsed();
    saved.worldDifficulty = Session.worldDifficulty().name();
    saved.includeEasier = back.includeEasier();
    saved.salt = back.salt();
    // Back-dates the start by the elapsed run time; e.g. 12345 centiseconds means 123450 ms before
    // now.
    saved.runStartedAt = now - ClientState.elapsedCentis() * 10L;
    // Each write moves aliveAt forward, so the window is counted from the last save, e.g. from
    // just before a crash.
    saved.aliveAt = now;
    saved.windowMs = Session.rejoinWindowMs();
    saved.opponent = opponentName();
    // offered reads this in-memory copy, so it sees the fresh record without touching the file.
    loaded = saved;
    write(saved);
    if (!announced) {
      announced = true;
      CyrilixSpeedrun.LOGGER.info("Saved rejoin for {} in world '{}'", saved.roomCode, saved.levelId);
    }
  }

  /** The other player in this match by name. */
  private static String opponentName() {
    for (Racer racer : Session.racers()) {
      // Returns the first racer whose name is not local.
      if (!Session.isLocalName(racer.name)) {
        return racer.name;
      }
    }
    return ""; // Solo, or the other is not on the list now
  }

  /** Remembers which world folder the integrated server has open. */
  private static void rememberOpenWorld(Minecraft minecraft) {
    IntegratedServer server = minecraft.getSingleplayerServer();
    if (server == null) {
      currentLevelId = "";
      return;
    }
    try {
      // If this throws, currentLevelId keeps its earlier value.
      currentLevelId = WorldActions.levelIdOf(server);
    } catch (Exception e) {
      CyrilixSpeedrun.LOGGER.debug("Could not get open world name", e);
    }
  }

  /** Persists the record, replacing any earlier one. */
  private static void write(Saved saved) {
    try {
      Path parent = FILE.getParent();
      if (parent != null) {
        // The config folder may not exist yet on a fresh install.
        Files.createDirectories(parent);
      }
      // Opened with default options, this writer truncates an existing file, so the old record is
      // fully replaced.
      try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
        GSON.toJson(saved, writer);
      }
    } catch (Exception e) {
      CyrilixSpeedrun.LOGGER.warn("Could not save match", e);
    }
  }

  /** Forgets the match and deletes the saved file. */
  public static void clear() {
    loaded = null;
    // Zeroing the throttles lets a new match write at once and re-check the disk on its first
    // lookup.
    nextWriteAt = 0L;
    levelCheckedAt = 0L;
    announced = false;
    lastReason = "";
    try {
      Files.deleteIfExists(FILE);
    } catch (Exception e) {
      CyrilixSpeedrun.LOGGER.debug("Could not clear saved match", e);
    }
  }

  /**
   * The match policy from the world difficulty captured at saving, so the
   * rejoined match keeps it even if the world difficulty changed meanwhile.
   */
  public static MatchRules.Policy policyFor(Saved saved) {
    return MatchRules.Policy.forPrivate(worldDifficultyOf(saved));
  }

  /** The saved record as a session rejoinable. */
  public static Session.Rejoinable asRejoinable(Saved saved) {
    return new Session.Rejoinable(
        saved.roomCode,
        saved.band,
        saved.dimension == null ? DimensionPool.ANY : saved.dimension,
        saved.includeEasier,
        saved.salt,
        worldDifficultyOf(saved));
  }

  /** The saved world difficulty, its enum name, NORMAL if unreadable. */
  private static Difficulty worldDifficultyOf(Saved saved) {
    try {
      // valueOf throws on null or an unknown name; "HARD" gives HARD, while "hard" falls back to
      // NORMAL.
      return Difficulty.valueOf(saved.worldDifficulty);
    } catch (Exception e) {
      CyrilixSpeedrun.LOGGER.debug("Unknown saved world difficulty '{}'", saved.worldDifficulty);
      return Difficulty.NORMAL;
    }
  }
}
