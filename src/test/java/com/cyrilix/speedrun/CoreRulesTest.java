/*
 * Checks the mod's rules that need no running client or relay: how ItemTiers rates targets into
 * bands and builds pools, how config loading repairs bad values, that network payload codecs
 * round-trip, and that session messages either decode or come back null. Each test stands alone.
 * Only the config test touches disk, and it deletes its file and reloads so later tests see the
 * defaults in memory.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.RunRecord;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.WorldRule;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.session.SessionMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CoreRulesTest {

    /**
     * Ids are gathered into a set, so the assertions ignore pool order and Set.copyOf drops
     * duplicates.
     */
    private static Set<String> ids(List<Target> pool) {
        return Set.copyOf(pool.stream().map(Target::id).toList());
    }

    @Test
    void itemTiersRateBandsAndBuildPools() {
        assertEquals(Difficulty.HARD, ItemTiers.classify(Target.of(Items.DIAMOND)));
        assertEquals(Difficulty.MEDIUM, ItemTiers.classify(Target.of(Items.BARRIER)), "unrated keys are medium");
        assertEquals(Difficulty.EXTREME, ItemTiers.classify(new Target(Items.LINGERING_POTION, "swiftness")),
                "lingering lifts two bands");
        assertEquals(Difficulty.EXTREME, ItemTiers.classify(new Target(Items.LINGERING_POTION, "fire_resistance")),
                "the lift is capped at the hardest band");
        // The same item is rated per dimension pool: MEDIUM when the pool is the Nether, HARD when
        // the pool is any dimension.
        assertEquals(Difficulty.MEDIUM, ItemTiers.classify(Target.of(Items.BLAZE_ROD), DimensionPool.NETHER));
        assertEquals(Difficulty.HARD, ItemTiers.classify(Target.of(Items.BLAZE_ROD), DimensionPool.ANY));

        // The boolean adds easier bands, as the "diamond" check shows, and the list holds ids left
        // out, as "elytra" shows.
        Set<String> extreme = ids(ItemTiers.pool(Difficulty.EXTREME, false, List.of()));
        assertTrue(extreme.containsAll(Set.of("elytra", "lingering_potion#swiftness")));
        assertFalse(extreme.contains("nether_star"), "blacklisted");
        assertFalse(extreme.contains("diamond"));
        assertTrue(ids(ItemTiers.pool(Difficulty.EXTREME, true, List.of())).contains("diamond"), "easier included");
        assertFalse(ids(ItemTiers.pool(Difficulty.EXTREME, false, List.of("elytra"))).contains("elytra"), "excluded");

        // The overload with a DimensionPool narrows the pool to that dimension, even with easier
        // bands added.
        Set<String> nether = ids(ItemTiers.pool(Difficulty.EXTREME, true, DimensionPool.NETHER, List.of()));
        assertTrue(nether.contains("blaze_rod") && nether.contains("netherite_ingot"));
        assertFalse(nether.contains("diamond") || nether.contains("lingering_potion#fire_resistance"));
    }

    @Test
    void configLoadRepairsABrokenFileAndCarriesLegacyRelaysForward() throws Exception {
        // A relative path, so it resolves against the test's working directory.
        Path file = Path.of("config", "cyrilix_speedrun.json");
        Files.createDirectories(file.getParent());
        try {
            // Mixes bad values (null difficulty, an old relay address, an unknown difficulty name,
            // an out-of-range level, unknown rule keys) with one good field, allowRerolls false.
            Files.writeString(file, """
                    {"difficulty": null, "relayUrl": "WSS://legacy-relay.example/", "privateDifficulty": "nonsense",
                     "ruleLevels": {"speed": 99, "hardcore": 2, "unknown": 1}, "allowRerolls": false}""");
            ConfigManager.load();
            ModConfig cfg = ConfigManager.get();
            assertEquals(Difficulty.EASY, cfg.difficulty);
            assertEquals(ModConfig.DEFAULT_RELAY, cfg.relayUrl);
            assertEquals("normal", cfg.privateDifficulty);
            // A level of 99 is brought down to the rule's maximum, and the key set shows that the
            // hardcore and unknown entries are dropped.
            assertEquals(WorldRule.SPEED.maxLevel(), cfg.ruleLevels.get("speed"));
            assertEquals(Set.of("speed"), cfg.ruleLevels.keySet());
            assertFalse(cfg.allowRerolls, "good fields are kept");

            // A file that cannot be parsed gives the defaults, seen here as allowRerolls back to
            // true.
            Files.writeString(file, "{not json");
            ConfigManager.load();
            assertTrue(ConfigManager.get().allowRerolls, "a broken file gives the defaults");
            // Unlike the old relay value above, a relay address set in memory survives a save and
            // reload.
            ConfigManager.get().relayUrl = "http://127.0.0.1:1";
            ConfigManager.save();
            ConfigManager.load();
            assertEquals("http://127.0.0.1:1", ConfigManager.get().relayUrl);
        } finally {
            // Deleting the file and reloading leaves defaults in memory for the tests that follow.
            Files.deleteIfExists(file);
            ConfigManager.load();
        }
    }

    @Test
    void payloadsRoundTripAndUnknownOrdinalsFallBack() {
        // One buffer is shared: each decode consumes exactly what the matching encode wrote, which
        // the zero readable bytes below confirm.
        ByteBuf buf = Unpooled.buffer();
        var state = new Payloads.RunState(true, "diamond", 12345, Difficulty.HARD, 2, 77);
        Payloads.RunState.CODEC.encode(buf, state);
        assertEquals(state, Payloads.RunState.CODEC.decode(buf));

        var history = new Payloads.History(List.of(Payloads.HistoryEntry.from(new RunRecord("elytra", Difficulty.EXTREME))));
        Payloads.History.CODEC.encode(buf, history);
        assertEquals(history, Payloads.History.CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());

        // An ordinal outside the known Action values decodes to TOGGLE_RUN instead of throwing.
        buf.writeByte(99); // an action ordinal this side does not know
        assertEquals(Payloads.Action.TOGGLE_RUN, Payloads.RunAction.CODEC.decode(buf).action());
    }

    @Test
    void sessionMessagesDecodeOrAreRejected() {
        SessionMessage start = SessionMessage.of(SessionMessage.Type.START, "Host");
        start.seed = 99L;
        // Encoding and decoding keep the type and the seed, and START counts as host-only.
        SessionMessage back = SessionMessage.decode(start.encode());
        assertEquals(SessionMessage.Type.START, back.type);
        assertEquals(99L, back.seed);
        assertTrue(back.isHostOnly());

        // Malformed JSON, an unknown type name and a JSON null all decode to null instead of
        // throwing.
        assertNull(SessionMessage.decode("{oops"));
        assertNull(SessionMessage.decode("{\"type\":\"NO_SUCH_TYPE\"}"));
        assertNull(SessionMessage.decode("null"));
        assertTrue(SessionMessage.of(SessionMessage.Type.END, "x").isRelayOnly());
    }
}
