/*
 * Drives the client's own screens and HUD on the test host as a player would, by clicking drawn
 * text, pressing keys and rendering frames, then checking which screen is open, what was drawn and
 * what was stored. Each test starts from the title screen, which title() reaches by clearing the
 * screen. The after-each hook leaves any loaded world and clears the screen again so the next test
 * can do the same. Tests that change shared state (the saved config, world rules, match logs, the
 * chosen practice item) put it back in finally blocks, because startClient hands every test the
 * same client.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.client.ClientState;
import com.cyrilix.speedrun.client.hud.ItemRoll;
import com.cyrilix.speedrun.client.screen.*;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.MatchLog;
import com.cyrilix.speedrun.game.MatchLogs;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.game.WorldRule;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.cyrilix.speedrun.TestHost.await;
import static org.junit.jupiter.api.Assertions.*;

/** The client's own screens and HUD, offline, through the stand-in Minecraft as a person drives them. */
class ScreenJobsTest {

    /**
     * startClient boots the client only on its first call in the JVM; later calls return the same
     * Minecraft, so anything a test leaves behind is seen by the next one.
     */
    private final Minecraft mc = TestHost.startClient();

    @AfterEach
    void backToTitle() {
        // The practice run test leaves a level loaded. It is disconnected before the screen is
        // cleared so that later tests start outside any world.
        if (mc.level != null) mc.disconnect(null, false);
        mc.gui.setScreen(null);
    }

    private void title() {
        mc.gui.setScreen(null);
        assertInstanceOf(CyrilixTitleScreen.class, mc.gui.screen());
    }

    @Test
    void titleTilesOpenTheirScreens() {
        // Insertion order is kept, so the tiles are always clicked in the same order and a failure
        // names the first label that did not work.
        Map<String, Class<? extends Screen>> tiles = new LinkedHashMap<>();
        tiles.put("Ranked", RankedScreen.class);
        tiles.put("Find Match", FindMatchScreen.class);
        tiles.put("Leaderboards", LeaderboardScreen.class);
        tiles.put("Replays", ReplaysScreen.class);
        tiles.put("Settings", SettingsScreen.class);
        tiles.put("Shop", ShopScreen.class);
        tiles.put("Locker", LockerScreen.class);
        tiles.put("Collection", CollectionScreen.class);
        tiles.put("Social", SocialScreen.class);
        tiles.put("Logs", LogsScreen.class);
        tiles.put("Profile", ProfileScreen.class);
        tiles.put("Achievements", AchievementsScreen.class);
        tiles.put("Inbox", InboxScreen.class);
        tiles.put("Chat", ChatScreen.class);
        tiles.forEach((label, screen) -> {
            // Each tile is clicked from a fresh title screen, because the previous click left
            // another screen open.
            title();
            assertTrue(mc.clickText(label), "the title shows no " + label);
            assertInstanceOf(screen, mc.gui.screen(), label);
        });
    }

    @Test
    void settingsSwitchIsSavedAndReadBack() {
        // The switch is flipped through the UI, so the value expected after reloading is the
        // opposite of this one.
        boolean before = ConfigManager.get().pitySystem;
        try {
            title();
            mc.clickText("Settings");
            assertTrue(mc.clickText("Pity timer"));
            // Escape has to lead back to the title screen, as the next line asserts, before the
            // stored config is read again.
            mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
            assertInstanceOf(CyrilixTitleScreen.class, mc.gui.screen());
            // Reloading replaces the in-memory config with the stored one. The check therefore
            // passes only if the flip was written out, not merely changed in memory.
            ConfigManager.load();
            assertEquals(!before, ConfigManager.get().pitySystem);
        } finally {
            // The old value is saved as well as set, so the stored config matches what the next
            // test reads.
            ConfigManager.get().pitySystem = before;
            ConfigManager.save();
        }
    }

    @Test
    void settingsRowsScrolledBelowThePanelTakeNoClicks() {
        ModConfig cfg = ConfigManager.get();
        // Each rule's own state is snapshotted in enum order. The titles are used to pick the rule
        // rows out of the drawn widgets.
        List<Boolean> before = Arrays.stream(WorldRule.values()).map(cfg::ownRule).toList();
        Set<String> titles = Arrays.stream(WorldRule.values()).map(WorldRule::title).collect(Collectors.toSet());
        try {
            mc.gui.setScreen(new SettingsScreen(null));
            assertTrue(mc.clickText("Private Runs"));
            assertTrue(mc.clickText("Modifiers"));
            GuiGraphicsExtractor frame = mc.renderFrame();
            List<GuiGraphicsExtractor.WidgetDraw> shown = frame.widgets.stream().filter(w -> titles.contains(w.label())).toList();
            // The clicks go 4 pixels inside the left edge of the first drawn rule row, which keeps
            // them in the rule column.
            int x = shown.getFirst().x0() + 4;
            // listEnd is the lowest bottom edge among the drawn rule rows. For example, with
            // listEnd 200 and a gui height of 240, clicks land at y 201, 203, … 239, which is 20
            // clicks.
            int listEnd = shown.stream().mapToInt(GuiGraphicsExtractor.WidgetDraw::y1).max().orElseThrow();
            // Down the rule column from the list's end to the window's foot, past the panel where undrawn rows lie.
            for (int y = listEnd + 1; y < frame.guiHeight(); y += 2) mc.click(x, y);
            // A click that reached an undrawn row would have flipped its rule, so an unchanged
            // list shows that none did.
            assertEquals(before, Arrays.stream(WorldRule.values()).map(cfg::ownRule).toList());
        } finally {
            // Rules are restored by index, which relies on before having been built from values()
            // in this same order.
            for (int i = 0; i < before.size(); i++) cfg.setRuleEnabled(WorldRule.values()[i], before.get(i));
        }
    }

    @Test
    void logsListARecordedMatch() {
        Target item = ItemTiers.collection().getFirst().target();
        // Stores a match log for the first collection item. It is found again by its match id and
        // later removed by its own log id, so the logs list ends as it began.
        MatchLogs.recordMissed(RunMode.PUBLIC, Difficulty.MEDIUM, item.id(), "v1-logged-match", "Racer", "Rival", "",
                "Rival", 6543, false, "lost", "finished", null, null, 0);
        // orElseThrow fails the test if recording stored no log with this match id.
        MatchLog log = MatchLogs.all().stream().filter(l -> "v1-logged-match".equals(l.matchId)).findFirst().orElseThrow();
        try {
            title();
            mc.clickText("Logs");
            GuiGraphicsExtractor frame = mc.renderFrame();
            // find gives null when no drawn text in the frame matches, and the assertion then
            // fails with this message.
            assertNotNull(frame.find(item.displayName().getString()), "the log's item is listed");
            assertNotNull(frame.find("Rival"), "the log's opponent is listed");
        } finally {
            MatchLogs.remove(log.id);
        }
    }

    @Test
    void hudShowsTheTargetAndClockOfAPracticeRun() {
        Target item = ItemTiers.collection().getFirst().target();
        // Choosing the item fixes the run's target, so the HUD can be checked against a known id.
        // Practice.clear undoes it.
        Practice.choose(item.id());
        try {
            mc.gui.setScreen(new PracticeScreen(new CyrilixTitleScreen()));
            assertTrue(mc.clickText("Play"));
            // await ticks and renders the client every 20 ms and fails after 10 seconds.
            await(() -> mc.level != null && ClientState.isRunning(), "the practice run to start");
            // The HUD is only checked once the roll has stopped concealing the item and the clock
            // has moved past zero.
            await(() -> !ItemRoll.isConcealing() && ClientState.elapsedCentis() > 0, "the item to be revealed");
            GuiGraphicsExtractor frame = mc.renderFrame();
            assertEquals(item.id(), ClientState.targetId());
            assertNotNull(frame.find(item.displayName().getString()), "the HUD names the target");
            // The expected clock text is built with the same precise format from the client's
            // current elapsed centiseconds.
            assertNotNull(frame.find(Time.formatPrecise(ClientState.elapsedCentis())), "the HUD shows the clock");
        } finally {
            Practice.clear();
        }
    }
}
