/*
 * Holds the client's view of the current run in static fields, which server payloads overwrite and
 * HUD or screen code reads through getters. update replaces every run field in one call. stopped
 * clears only the running flag, so the last target and time stay visible after a run ends. History
 * is rebuilt as a new list on each payload. canReroll combines the running flag, the session mode
 * and the local config.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.RunRecord;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ClientState {

    private ClientState() {
    }

    private static boolean running;
    private static Target target;
    /**
     * Starts as EMPTY so target() never returns null before the first update arrives.
     */
    private static ItemStack targetStack = ItemStack.EMPTY;
    private static int elapsedCentis;
    private static Difficulty difficulty = Difficulty.EASY;
    private static int rerollsUsed;
    private static int activity;

    private static List<RunRecord> history = new ArrayList<>();

    public static void update(Payloads.RunState state) {
        running = state.running();
        elapsedCentis = state.elapsedCentis();
        difficulty = state.difficulty();
        rerollsUsed = state.rerollsUsed();
        activity = state.activity();

        target = ItemTiers.byId(state.itemId());
        // When ItemTiers cannot resolve the id, target stays null and a barrier is shown, while
        // targetId and targetName fall back to empty values.
        targetStack = target == null ? new ItemStack(Items.BARRIER) : target.displayStack();
    }

    public static void stopped() {
        running = false;
    }

    public static void updateHistory(Payloads.History payload) {
        List<RunRecord> records = new ArrayList<>();
        for (Payloads.HistoryEntry entry : payload.entries()) {
            records.add(entry.toRecord());
        }
        // The list is built fully before it is assigned, so history() never exposes a half-filled
        // list.
        history = records;
    }

    public static boolean isRunning() {
        return running;
    }

    public static ItemStack target() {
        return targetStack;
    }

    public static String targetId() {
        return target == null ? "" : target.id();
    }

    public static Component targetName() {
        return target == null ? Component.empty() : target.displayName();
    }

    public static int elapsedSeconds() {
        return Time.toSeconds(elapsedCentis);
    }

    public static int elapsedCentis() {
        return elapsedCentis;
    }

    public static Difficulty difficulty() {
        return difficulty;
    }

    public static int rerollsUsed() {
        return rerollsUsed;
    }

    public static int activity() {
        return activity;
    }

    /**
     * Checks run in order: a run that is not active, or a ranked session, always forbids rerolls.
     * In multiplayer, the player must also be allowed to propose one. A public match then allows
     * it whatever the config says, so a public multiplayer match with proposing allowed returns
     * true even when allowRerolls is false.
     */
    public static boolean canReroll() {
        if (!running) {
            return false;
        }
        if (Session.isRanked()) {
            return false;
        }
        if (Session.isMultiplayer() && !Session.canProposeReroll()) {
            return false;
        }
        if (Session.isPublicMatch()) {
            return true;
        }
        return ConfigManager.get().allowRerolls;
    }

    public static List<RunRecord> history() {
        // Returns the stored list itself rather than a copy.
        return history;
    }
}
