/*
 * Builds replay files in memory with the mod's ReplayContainer and ReplayTrace writers, places
 * them in the relay's replay folder beside a match description, and drives the client through
 * listing, opening and watching them in a world. Further jobs cover a damaged file, the age sweep
 * of the local replay store, and watching a live race through a spectate ticket. recording makes
 * one racer's file, and serve writes the files plus the match JSON and notes each file name so
 * stopRelay can delete any copies left in the store folder. The local await passes mc::runTick to
 * TestHost.poll alongside each check. Teardown leaves any playback and spectating before closing
 * the screen and stopping the relay.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.client.Spectating;
import com.cyrilix.speedrun.client.replay.ReplayBody;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.screen.ReplayControlsScreen;
import com.cyrilix.speedrun.client.screen.ReplayViewScreen;
import com.cyrilix.speedrun.client.screen.ReplaysScreen;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.replay.ReplayContainer;
import com.cyrilix.speedrun.replay.ReplayEvent;
import com.cyrilix.speedrun.replay.ReplayMoment;
import com.cyrilix.speedrun.replay.ReplayStore;
import com.cyrilix.speedrun.replay.ReplayTrace;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.*;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import relay.Relay;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Replays served by the relay stand-in, listed, viewed and watched in the world; live spectating through a ticket. */
class ReplayJobsTest {

    /**
     * The client's local replay folder, relative to the working directory; the sweep job writes
     * here and teardown deletes .vrp and .trace files whose names are listed in files.
     */
    private static final Path STORE = Path.of("config", "cyrilix_speedrun", "replays");
    private final Minecraft mc = TestHost.startClient();
    @TempDir Path folder;
    private Relay relay;
    private final List<String> files = new ArrayList<>();

    @BeforeEach
    void startRelay() {
        relay = TestHost.online(Relay.start(0, "127.0.0.1", 1).replays(folder));
    }

    @AfterEach
    void stopRelay() throws Exception {
        // Playback is left first; leaving also clears mc.level, so no replay world outlives the
        // job.
        if (ReplayPlayback.isActive()) ReplayPlayback.get().leave();
        Spectating.clear();
        mc.gui.setScreen(null);
        TestHost.offline(relay);
        // Both extensions are tried for every listed name; deleteIfExists skips names that never
        // reached the store.
        for (String file : files) for (String kind : List.of(".vrp", ".trace")) Files.deleteIfExists(STORE.resolve(file + kind));
    }

    private void await(BooleanSupplier done, String what) {
        TestHost.poll(10_000, mc::runTick, done, what);
    }

    private boolean shows(String text) {
        // find returns null when no drawn text matches.
        return mc.renderFrame().find(text) != null;
    }

    // ── A recording as the mod's own writers make it ────────────

    private static byte[] frame(Packet<? super ClientGamePacketListener> packet) {
        // Encodes one clientbound game packet with the game protocol's codec into a fresh buffer,
        // giving the bytes a record stores as its frame.
        ByteBuf buf = Unpooled.buffer();
        GameProtocols.CLIENTBOUND_TEMPLATE.codec().encode(buf, packet);
        return ByteBufUtil.getBytes(buf);
    }

    private static CommonPlayerSpawnInfo spawn(boolean nether) {
        // The nether flag picks both the dimension type and the level key.
        return new CommonPlayerSpawnInfo(new Holder.Reference<>(nether ? BuiltinDimensionTypes.NETHER : BuiltinDimensionTypes.OVERWORLD,
                new DimensionType()), nether ? Level.NETHER : Level.OVERWORLD, 42L, GameType.SURVIVAL, Optional.empty(), false, false,
                Optional.empty(), 0, 63);
    }

    private static PositionMoveRotation at(double x, double z) {
        // Height 64 with no velocity or rotation; only x and z vary.
        return new PositionMoveRotation(new Vec3(x, 64, z), Vec3.ZERO, 0, 0);
    }

    /** One racer's VRX file: a 6 s race, the overworld for 3 s, then the nether; the body walks along z. */
    private static byte[] recording(String uuid, String name, int entity, double x) {
        // Every record's wall time is an offset in ms from this fixed start.
        long start = 1_700_000_000_000L;
        List<ReplayContainer.Record> world = new ArrayList<>(), body = new ArrayList<>();
        ByteBuf config = Unpooled.buffer();
        ConfigurationProtocols.CLIENTBOUND.codec().encode(config, new ConfigurationProtocols.Finish());
        // World records open with a configuration Finish marked with kind 1; the game packets
        // after it are marked 0.
        world.add(new ReplayContainer.Record(start, 1, ByteBufUtil.getBytes(config)));
        world.add(new ReplayContainer.Record(start, 0, frame(new ClientboundLoginPacket(entity, false, Set.of(Level.OVERWORLD, Level.NETHER),
                2, 8, 8, false, true, false, spawn(false), false, false))));
        world.add(new ReplayContainer.Record(start, 0, frame(new ClientboundPlayerPositionPacket(entity, at(x, 0)))));
        world.add(new ReplayContainer.Record(start + 500, 0, frame(new ClientboundSystemChatPacket(Component.literal(name + " set off"), false))));
        world.add(new ReplayContainer.Record(start + 500, 0, frame(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, 0))));
        world.add(new ReplayContainer.Record(start + 1000, 0, frame(new ClientboundSetHealthPacket(15f, 18, 2f))));
        // At 3000 ms the racer respawns into the nether and is placed again, the split the
        // playback's skips rely on.
        world.add(new ReplayContainer.Record(start + 3000, 0, frame(new ClientboundRespawnPacket(spawn(true), (byte) 0))));
        world.add(new ReplayContainer.Record(start + 3000, 0, frame(new ClientboundPlayerPositionPacket(entity, at(x, 0)))));
        UUID id = UUID.nameUUIDFromBytes(name.getBytes());
        // Thirteen body steps, 0 to 6000 ms every 500 ms, with z = ms / 100, reaching 60 at the
        // end; the second field is 0 before 3000 and 1 from 3000.
        for (int ms = 0; ms <= 6000; ms += 500) {
            int dimension = ms < 3000 ? 0 : 1;
            // The body entity is added at 0 and again at 3000 ms, since it must reappear after the
            // change of dimension.
            if (ms == 0 || ms == 3000) body.add(new ReplayContainer.Record(start + ms, dimension,
                    frame(new ClientboundAddEntityPacket(entity, id, x, 64, 0, 0, 0))));
            body.add(new ReplayContainer.Record(start + ms, dimension,
                    frame(new ClientboundEntityPositionSyncPacket(entity, at(x, ms / 100.0), true))));
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        long last = start;
        for (ReplayContainer.Record r : world) {
            // Each record stores its time as a delta from the one before: the eight world records
            // give 0, 0, 0, 500, 0, 500, 2000, 0, and last ends at start + 3000, the block's end
            // time.
            ReplayContainer.writeRecord(raw, r.wall() - last, r.kind(), r.frame(), 0, r.frame().length);
            last = r.wall();
        }
        byte[] block = ReplayContainer.deflate(raw.toByteArray(), 6);
        List<ReplayTrace.Sample> samples = new ArrayList<>();
        // Seven trace samples, one per 100 centis from 0 to 600; x is stored times 100, dimension
        // turns to 1 at 300, and the events are START at 0, DIMENSION at 300 and SAMPLE otherwise.
        for (int c = 0; c <= 600; c += 100) samples.add(new ReplayTrace.Sample(c, Math.round(x * 100), 6400, c, 0, 0, c < 300 ? 0 : 1,
                20, 20, 300, 0, 0, 0, c == 0 ? ReplayEvent.START : c == 300 ? ReplayEvent.DIMENSION : ReplayEvent.SAMPLE, Map.of(), List.of()));
        // A chat moment at 150 and a lit portal at 280, which the view's Events tab shows.
        ReplayTrace trace = ReplayTrace.of(samples, List.of(ReplayTrace.Moment.chat(150, name, "glhf " + name),
                ReplayTrace.Moment.at(280, ReplayMoment.PORTAL_LIT)), 42L);
        // Parts go in the order trace, meta, body, index, block; the index's single block spans
        // the whole deflated block with all eight world records.
        byte[][] parts = {trace.encodeBytes(),
                ReplayContainer.encodeMeta(new ReplayContainer.Meta(1, start, start + 6000, 600, List.of(), uuid, name, "", "", false)),
                ReplayContainer.encodeBody(body),
                ReplayContainer.encodeIndex(List.of(new ReplayContainer.Block(0, block.length, raw.size(), start, last, world.size()))),
                block};
        List<ReplayContainer.Section> sections = new ArrayList<>();
        // Sections are numbered from 1 and laid out right after the header: with a 40-byte header
        // and a 300-byte trace, the meta section starts at 340.
        long offset = ReplayContainer.headerLength(parts.length);
        for (int i = 0; i < parts.length; i++) {
            sections.add(new ReplayContainer.Section(i + 1, offset, parts[i].length));
            offset += parts[i].length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ReplayContainer.writeHeader(sections));
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** A match with one POV per racer (uuid, name, file bytes), put in the relay's folder as a person would. */
    private void serve(String match, String winner, Object[]... povs) throws Exception {
        StringBuilder list = new StringBuilder();
        for (Object[] pov : povs) {
            // A random 32-hex-character name, kept in files so teardown can remove the store's
            // copies.
            String file = UUID.randomUUID().toString().replace("-", "");
            files.add(file);
            Files.write(folder.resolve(file + ".vrp"), (byte[]) pov[2]);
            if (!list.isEmpty()) list.append(',');
            // Each POV becomes one JSON object, separated by commas after the first.
            list.append("{\"uuid\":\"").append(pov[0]).append("\",\"name\":\"").append(pov[1]).append("\",\"file\":\"").append(file)
                    .append("\",\"centis\":600,\"finished\":true}");
        }
        Files.writeString(folder.resolve(match + ".json"), "{\"kind\":\"ranked\",\"band\":\"easy\",\"itemId\":\"minecraft:crafting_table\","
                + "\"startedAt\":1700000000000,\"endedAt\":1700000006000,\"winner\":\"" + winner + "\",\"winnerName\":\"Ann\","
                + "\"winnerCentis\":600,\"povs\":[" + list + "]}");
    }

    // ── Jobs ────────────────────────────────────────────────────

    @Test
    void replayIsListedViewedAndWatchedInTheWorld() throws Exception {
        String ann = TestHost.signedIn("Ann");
        // Bob's id is the name-based UUID of "OfflinePlayer:Bob" without dashes, so no sign-in is
        // needed for him.
        String bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()).toString().replace("-", "");
        // Entity ids 501 and 502 let the job find each racer's body in the level; Bob walks at x
        // 3, Ann at x 0.
        serve("m1", ann, new Object[]{ann, "Ann", recording(ann, "Ann", 501, 0)}, new Object[]{bob, "Bob", recording(bob, "Bob", 502, 3)});

        mc.gui.setScreen(new ReplaysScreen(null));
        await(() -> shows("vs ") && shows("Win"), "Ann's replay against Bob to be listed");
        // The card is found by the item's display name from the match's crafting_table item id.
        GuiGraphicsExtractor.Text card = mc.renderFrame().find("Crafting Table");
        mc.click(card.x(), card.y());
        await(() -> mc.gui.screen() instanceof ReplayViewScreen, "the replay to open");
        assertTrue(shows("Ann") && shows("Bob"), "both racers are shown");
        assertTrue(mc.clickText("Events"));
        assertTrue(shows("<Ann> glhf Ann") && shows("Lit a portal"), "the racers' moments are told");

        assertTrue(mc.clickText("Watch in World"));
        await(ReplayPlayback::isActive, "the world playback to open");
        ReplayPlayback playback = ReplayPlayback.get();
        assertEquals("Ann", playback.watchedName());
        assertEquals(ReplayPlayback.CAMERA_ID, mc.player.getId());
        // Waits for a second of recorded time before checking the spectator view, the body and the
        // recorded chat.
        await(() -> playback.wall() >= 1000, "a second of play");
        assertEquals(GameType.SPECTATOR, mc.gameMode.getPlayerMode(), "the viewer stays a spectator");
        assertTrue(mc.level.getEntity(501) instanceof ReplayBody, "Ann's body walks the level");
        assertTrue(mc.gui.hud.getChat().messages.stream().anyMatch(line -> line.getString().contains("Ann set off")), "the recorded chat is shown");
        GuiGraphicsExtractor hud = mc.renderFrame();
        assertNotNull(hud.find("Ann"), "the HUD names the watched racer");
        assertTrue(hud.fills.stream().anyMatch(f -> f.color() == 0xFF5AA9F0), "the progress strip is drawn");

        // V opens the controls, where O skips ahead past the 3000 ms respawn into the nether and P
        // skips back before it, rebuilding the overworld.
        mc.pressKey(GLFW.GLFW_KEY_V);
        mc.runTick();
        assertInstanceOf(ReplayControlsScreen.class, mc.gui.screen());
        mc.pressKey(GLFW.GLFW_KEY_O);
        assertTrue(playback.wall() >= 5000 && mc.level.dimension().equals(Level.NETHER), "skipping ahead reaches the nether");
        mc.pressKey(GLFW.GLFW_KEY_P);
        assertTrue(playback.wall() < 3000 && mc.level.dimension().equals(Level.OVERWORLD), "skipping back rebuilds the overworld");
        mc.pressKey(GLFW.GLFW_KEY_V);
        assertNull(mc.gui.screen());
        // The first G moves into the watched racer's eyes and the second switches to the other
        // racer.
        for (int press = 0; press < 2; press++) { // into Ann's eyes, then over to Bob
            mc.pressKey(GLFW.GLFW_KEY_G);
            mc.runTick();
        }
        assertEquals("Bob", playback.watchedName());
        assertSame(mc.level.getEntity(502), mc.getCameraEntity(), "the view rides Bob's body");
        assertNotNull(mc.renderFrame().find("Bob"));
        mc.pressKey(GLFW.GLFW_KEY_V);
        mc.runTick();
        // Leave ends playback, drops the level and returns to the view screen it came from.
        assertTrue(mc.clickText("Leave"));
        assertFalse(ReplayPlayback.isActive());
        assertNull(mc.level);
        assertInstanceOf(ReplayViewScreen.class, mc.gui.screen());
    }

    @Test
    void replayViewClockKeepsRealTimeAtHighFrameRates() throws Exception {
        // Cid signs in only for this job, so the listed win can only be this match.
        String cid = TestHost.signedIn("Cid"); // a win only Cid's own fresh list shows
        serve("m2", cid, new Object[]{cid, "Cid", recording(cid, "Cid", 503, 0)});
        mc.gui.setScreen(new ReplaysScreen(null));
        await(() -> shows("Win"), "Cid's replay to be listed");
        GuiGraphicsExtractor.Text card = mc.renderFrame().find("Win");
        mc.click(card.x(), card.y());
        await(() -> mc.gui.screen() instanceof ReplayViewScreen, "the replay to open");
        long from = System.currentTimeMillis();
        while (System.currentTimeMillis() - from < 1000) mc.renderFrame(); // frames far shorter than a centisecond
        // The clock is the text in that colour shaped mm:ss.cc; with fixed-width digits, string
        // order matches time order, as "00:00.90" sorts before "00:01.02".
        String clock = mc.renderFrame().texts.stream().filter(t -> t.color() == 0xFFF2F2F2 && t.text().matches("\\d\\d:\\d\\d\\.\\d\\d"))
                .findFirst().orElseThrow().text();
        assertTrue(clock.compareTo("00:00.90") >= 0, "a second of play moves the clock a second, not " + clock);
    }

    @Test
    void damagedReplayIsRefusedOnItsCard() throws Exception {
        String ann = TestHost.signedIn("Ann");
        // Bytes that are not a valid recording, listed like any other POV.
        serve("broken", ann, new Object[]{ann, "Ann", "VRX\1 not a recording".getBytes()});
        mc.gui.setScreen(new ReplaysScreen(null));
        await(() -> shows("Win"), "the damaged replay to be listed");
        GuiGraphicsExtractor.Text card = mc.renderFrame().find("Win");
        mc.click(card.x(), card.y());
        await(() -> shows("Replay unavailable"), "the card to say it can't be opened");
        // The refusal is shown on the card and the list screen stays open.
        assertInstanceOf(ReplaysScreen.class, mc.gui.screen());
    }

    @Test
    void sweepRemovesReplayFilesPastTheirAge() throws Exception {
        Files.createDirectories(STORE);
        // Two 32-hex names, one .trace and one .vrp, in the local store.
        Path old = STORE.resolve("0123456789abcdef0123456789abcdef.trace"), fresh = STORE.resolve("fedcba9876543210fedcba9876543210.vrp");
        files.addAll(List.of("0123456789abcdef0123456789abcdef", "fedcba9876543210fedcba9876543210"));
        Files.write(old, new byte[]{1});
        Files.write(fresh, new byte[]{1});
        // Backdates the trace by 32 days; the 32L keeps the product long, since 2,764,800,000 ms
        // is beyond the int range.
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 32L * 24 * 3_600_000L));
        ReplayStore.sweepOld();
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(fresh));
    }

    @Test
    void spectateTicketForARacingPlayerOpensTheWatch() throws Exception {
        String bob = TestHost.signedIn("Bob");
        CompletableFuture<RankedApi.HostedTicket> race = new CompletableFuture<>();
        // The callbacks complete the future with the hosted ticket or with an AssertionError, and
        // join waits for it.
        RankedApi.startHostedSolo(Difficulty.EASY, false, false, race::complete, e -> race.completeExceptionally(new AssertionError(e)));
        assertEquals("127.0.0.1", race.join().host, "Bob races");
        // Ann signs in after Bob's race is hosted, then asks to watch Bob.
        TestHost.signedIn("Ann");
        Spectating.start(mc, null, bob, "Bob");
        await(Spectating::isActive, "the watch to start");
        assertEquals("Bob", Spectating.racer());
        assertInstanceOf(ConnectScreen.class, mc.gui.screen());
        // The watch connects to the relay's configured host on port 1, as given when the relay
        // started.
        assertEquals("127.0.0.1:1", mc.currentServer.ip);
    }
}
