/*
 * Wires the mod into the game client: it registers four key bindings, adds network receivers that
 * pass server payloads on to client state, the session, spectating and replay code, and binds
 * callbacks through which Session, Hub and the other sources reach chat, screens, sound cues and
 * notices. Every client tick runs a fixed sequence of updates, then the hub's one-shot news, then
 * queued key presses. A finished run is either held in the static waiting field until the match
 * ends or shown at once. showResult then logs it, plays a cue and opens a result screen as the
 * "After a run" setting says. Startup loads the stored rejoin data and warms caches; shutdown says
 * goodbye on presence and closes the hub.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.discord.RichPresence;
import com.cyrilix.speedrun.client.hud.ItemRoll;
import com.cyrilix.speedrun.client.hud.Notices;
import com.cyrilix.speedrun.client.hud.ReplayHud;
import com.cyrilix.speedrun.client.hud.RunHud;
import com.cyrilix.speedrun.client.hud.TabList;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.replay.SpectateEyes;
import com.cyrilix.speedrun.client.screen.CyrilixScreen;
import com.cyrilix.speedrun.client.screen.CyrilixTitleScreen;
import com.cyrilix.speedrun.client.screen.EndgameScreen;
import com.cyrilix.speedrun.client.screen.GraceScreen;
import com.cyrilix.speedrun.client.screen.PracticeScreen;
import com.cyrilix.speedrun.client.screen.ReadyScreen;
import com.cyrilix.speedrun.client.screen.RejoinScreen;
import com.cyrilix.speedrun.client.screen.ReplayControlsScreen;
import com.cyrilix.speedrun.client.screen.SpeedrunScreen;
import com.cyrilix.speedrun.client.screen.UpdateScreen;
import com.cyrilix.speedrun.client.screen.VictoryScreen;
import com.cyrilix.speedrun.client.screen.VoteScreen;
import com.cyrilix.speedrun.client.screen.WaitingScreen;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.UiScale;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.ItemIcons;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.MatchLogs;
import com.cyrilix.speedrun.game.MatchRules;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.RunManager;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.RunRecord;
import com.cyrilix.speedrun.game.RunSummary;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.media.Media;
import com.cyrilix.speedrun.media.MediaCache;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.Chat;
import com.cyrilix.speedrun.p2p.DiscordLink;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.Inbox;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Presence;
import com.cyrilix.speedrun.p2p.Quests;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.Standings;
import com.cyrilix.speedrun.replay.ReplayStore;
import com.cyrilix.speedrun.session.Session;
import com.cyrilix.speedrun.session.SessionMessage;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class CyrilixSpeedrunClient implements ClientModInitializer {

    /**
     * Every key made by key() is grouped under this one category, registered under the mod id with
     * the path "speedrun".
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(CyrilixSpeedrun.MOD_ID, "speedrun"));

    /** Opens the speedrun screen; while watching or replaying it switches the view. */
    public static final KeyMapping OPEN_SCREEN = key("open_screen", GLFW.GLFW_KEY_G);
    /** Rerolls the item; while watching or replaying it moves to the racer. */
    public static final KeyMapping REROLL = key("reroll", GLFW.GLFW_KEY_R);
    /** Opens the replay controls during a replay. */
    public static final KeyMapping REPLAY_CONTROLS = key("replay_controls", GLFW.GLFW_KEY_V);
    // Staff only: the watch card names this key as "=".
    private static final KeyMapping NEXT_PLAYER = key("next_player", GLFW.GLFW_KEY_EQUAL);

    /** The last whole second reported to the match, so a time goes out once a second. */
    private static int reportedSecond = -1;
    /** Our own finished run, held while the rest of the match plays on. */
    private static Payloads.RunFinished waiting;

    /**
     * Builds the translation key "key.<mod id>.<name>", so "reroll" becomes "key.<mod id>.reroll",
     * binds it as a keyboard key and registers it with Fabric. The static fields call this, so the
     * keys are registered when the class loads, before onInitializeClient runs.
     */
    private static KeyMapping key(String name, int glfwKey) {
        return KeyBindingHelper.registerKeyBinding(new KeyMapping(
                "key." + CyrilixSpeedrun.MOD_ID + "." + name, InputConstants.Type.KEYSYM, glfwKey, CATEGORY));
    }

    @Override
    public void onInitializeClient() {
        // The payload types are registered by the main entrypoint; only the receivers are added here.
        registerReceivers();
        // Sinks are bound after the receivers and before the tick handler is registered, so every
        // callback is in place by the first tick.
        bindSinks();

        // Session.drain runs first, so anything it changes is seen by every later step in the same
        // tick. takeFromHub and handleKeys run last, after all per-tick updates.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Session.drain();
            Cues.tick();
            LoadingTakeover.tick();
            HostedLoading.tick(client);
            HostedRejoin.tick(client);
            HostedRejoin.lookForMissed(client);
            RejoinStore.tick(client);
            ResultsPrompt.tick(client);
            Spectating.tick(client);
            WorldActions.tick();
            PointerSender.tick(client);
            ReplayPlayback.tick(client);
            SpectateEyes.tick(client);
            RichPresence.tick(client);
            Media.tick();
            MatchLogs.settle();
            MojangAuth.keepAlive();
            takeFromHub(client);
            handleKeys(client);
            // A release found while the mod's menu is up is offered in front of it (once).
            if (client.gui.screen() instanceof CyrilixTitleScreen title && UpdateScreen.waiting()) {
                // The supplier returns the same title instance, so closing the update screen goes
                // back to the menu that was already up.
                client.gui.setScreen(UpdateScreen.inFrontOf(() -> title));
            }
        });

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(CyrilixSpeedrun.MOD_ID, "hud"),
                (graphics, delta) -> drawHud(graphics));

        // The mod's menu takes the place of the vanilla title screen, unless the player chose
        // vanilla or the title only flashes up while we swap worlds. The vanilla menu the player
        // chose gets a button back to the mod's.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // consumeExpectedSwap is called only for a TitleScreen and before wanted(). A title
            // seen during a world swap keeps the vanilla screen, and it gets no button if the
            // mod's menu is wanted.
            if (screen instanceof TitleScreen && !WorldActions.consumeExpectedSwap() && CyrilixTitleScreen.wanted()) {
                client.gui.setScreen(UpdateScreen.inFrontOf(CyrilixTitleScreen::forShowing));
            } else if (screen instanceof TitleScreen && !CyrilixTitleScreen.wanted()) {
                // A 98 by 20 button in the top-left corner at (4, 4) that switches to the mod's
                // menu.
                Screens.getButtons(screen).add(new FlatButton(4, 4, 98, 20,
                        Component.translatable("cyrilix.button.cyrilix_menu"), () -> CyrilixTitleScreen.showCyrilix(client)));
            }
        });

        // Runs once the client is up, when the user name, stored rejoin data and caches are
        // available.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            Session.setLocalName(client.getUser().getName());
            HostedRejoin.load();
            RejoinStore.load();
            ReplayStore.sweepOld();
            MediaCache.fetchOnce();
            ItemIcons.warmUp(client::execute);
            RichPresence.start();
        });

        // Shutdown tells presence goodbye before closing the hub connection.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            Presence.goodbye();
            Hub.close();
        });

        CyrilixSpeedrun.LOGGER.info("Client loaded");
    }

    private void registerReceivers() {
        // ClientState takes every state, running or not. Standings and time reports follow only
        // while a run is going.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.RunState.TYPE, (state, context) -> {
            ClientState.update(state);
            if (!state.running()) return;
            Standings.load(state.itemId(), state.difficulty());
            // Time is reported only when the whole second changes, so several states within one
            // second send one report. reportedSecond starts at -1 so a first state at second 0 is
            // not skipped.
            int seconds = Time.toSeconds(state.elapsedCentis());
            if (seconds != reportedSecond) {
                reportedSecond = seconds;
                Session.reportTime(seconds, state.elapsedCentis(), state.activity(), state.itemId());
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.History.TYPE, (history, context) -> ClientState.updateHistory(history));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.RunFinished.TYPE, (finished, context) -> runFinished(finished));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Reveal.TYPE, (reveal, context) -> {
            // The server holds the clock until the reel has landed; the player holds still as long.
            ItemRoll.holdStill();
            // The reel is started with the item's tier entry and band. Network::revealDone is its
            // callback, which lets the server's held clock go.
            ItemRoll.start(ItemTiers.byId(reveal.itemId()), reveal.band(), Network::revealDone);
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Milestone.TYPE, (milestone, context) -> Session.announce(milestone.text()));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Go.TYPE, (go, context) -> HostedLoading.go());
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Line.TYPE, (line, context) -> Session.receiveLine(line.json()));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Watch.TYPE, (watch, context) -> Spectating.update(watch));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.WatchEnd.TYPE, (end, context) -> Spectating.ended(end));
        // Eyes needs the client instance; the other spectate payloads below go to
        // SpectateEyes.receive without it.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Eyes.TYPE, (eyes, context) -> SpectateEyes.receive(context.client(), eyes));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Book.TYPE, (book, context) -> SpectateEyes.receive(book));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.BookPick.TYPE, (pick, context) -> SpectateEyes.receive(pick));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.OwnScreen.TYPE, (own, context) -> SpectateEyes.receive(own));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.RideJump.TYPE, (jump, context) -> SpectateEyes.receive(jump));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Drag.TYPE, (drag, context) -> SpectateEyes.receive(drag));
        // The race-over payload only hands the match id, seed and item to the match logs.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.RaceOver.TYPE,
                (over, context) -> MatchLogs.raceOver(over.matchId(), over.seed(), over.itemId()));
    }

    private void bindSinks() {
        // The four sinks are chat, match start, reroll and match end. The reroll sink ignores the
        // count it gets and sends the session's newly drawn target id to the server.
        Session.bind(CyrilixSpeedrunClient::chat, CyrilixSpeedrunClient::matchStarted,
                rerolls -> Network.setTarget(Session.drawTarget().id()), CyrilixSpeedrunClient::matchEnded);
        // The first effect is bound to null. Only the three listed cues play a sound, and any
        // other cue does nothing.
        Session.bindClientEffects(null, cue -> {
            switch (cue) {
                case RIVAL_MOVED -> Cues.rivalMoved();
                case OPPONENT_LEFT -> Cues.opponentLeft();
                case OPPONENT_RETURNED -> Cues.opponentReturned();
            }
        });
        Session.bindForgetRejoin(RejoinStore::clear);
        // The vote screen opens over whatever screen is up, and that screen is kept as its parent.
        // The second callback is empty, and Network::draw is the third.
        Session.bindVotes(vote -> {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.gui.setScreen(new VoteScreen(minecraft.gui.screen(), vote));
        }, () -> {}, Network::draw);
        // The rules are armed before the run starts. If the intro takeover is armed, releasing it
        // starts the run through the whenReleased callback set in matchStarted; otherwise the run
        // starts directly.
        Session.bindGo(() -> {
            MatchRules.arm();
            if (LoadingTakeover.isArmed()) LoadingTakeover.go();
            else startSharedRun();
        });
        Session.bindReadyCheck(() -> Minecraft.getInstance().gui.setScreen(new ReadyScreen()), () -> {});
        // When the host quits, the player gets the rejoin screen if the match can be rejoined.
        // Otherwise they leave the race if they are in a mod world, and nothing happens if they
        // are not.
        Session.bindHostQuit(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (Session.rejoinable() != null) minecraft.gui.setScreen(new RejoinScreen());
            else if (WorldActions.inModWorld(minecraft)) WorldActions.quitRace(minecraft);
        });
        Session.bindPublicMatch(VictoryScreen::noticeMatchOver);
        Session.bindGraceOffer(band -> ResultsPrompt.show(() -> new GraceScreen(band)));
        Session.bindLines(message -> {
            // Lines are sent only while the server accepts the Line payload; otherwise they are
            // dropped.
            if (ClientPlayNetworking.canSend(Payloads.Line.TYPE)) ClientPlayNetworking.send(new Payloads.Line(message.encode()));
        });

        Hub.bindInvites(Notices::invited);
        Hub.bindOnline(Notices::cameOnline);
        Hub.bindInviteGone(Notices::dismiss);
        Hub.bindInviteRefused(Notices::inviteRefused);
        Chat.bindArrivals(Notices::messaged);
        Inbox.bindArrivals(Notices::arrived);
        Quests.bindDone(Notices::quest);
        // Missing achievement fields get defaults: node 0, nodes 1, and hidden false, since
        // Boolean.TRUE.equals treats null as false.
        Achievements.bindDone(done -> Notices.achieved(done.id, done.node == null ? 0 : done.node,
                done.nodes == null ? 1 : done.nodes, Boolean.TRUE.equals(done.hidden), done.rarity, done.sound));
        DiscordLink.bindLinked(Notices::discordLinked);

        CyrilixTitleScreen.bindRejoin(CyrilixSpeedrunClient::rejoinLocalMatch);
        PracticeScreen.bindStart(CyrilixSpeedrunClient::startPractice);
    }

    /** A match line in the local chat, coloured by its tone. */
    private static void chat(String line, Session.Tone tone) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, on a menu for example, the line is dropped.
        if (minecraft.player == null) return;
        ChatFormatting colour = switch (tone) {
            case GOOD -> ChatFormatting.GREEN;
            case BAD -> ChatFormatting.RED;
            case CHAT -> ChatFormatting.WHITE;
            case NEUTRAL -> ChatFormatting.GRAY;
        };
        minecraft.player.sendSystemMessage(Component.literal(line).withStyle(colour));
    }

    /** START: everyone opens the match seed's world behind the intro and reports ready once in. */
    private static void matchStarted(SessionMessage start) {
        // A result held from an earlier match is cleared, so the next END cannot show a stale run.
        waiting = null;
        // With the intro wanted, the run starts when the intro lets go rather than on GO. The
        // seeded world opens either way, and the player reports ready once in.
        if (LoadingTakeover.wanted()) {
            LoadingTakeover.open(LoadingTakeover.Kind.PRIVATE);
            LoadingTakeover.setRoster(Session.racers());
            LoadingTakeover.whenReleased(CyrilixSpeedrunClient::startSharedRun);
        }
        WorldActions.openSeededWorld(Minecraft.getInstance(), start.seed, Session::reportReady);
    }

    /** GO (or the intro let go): the run starts on the match's item. */
    private static void startSharedRun() {
        Network.startShared(Session.drawTarget().id(), Session.matchBand());
    }

    /** END: a run still going ends as the match did; a run that already ended shows its result now. */
    private static void matchEnded(String reason) {
        // The held result is taken and cleared before it is shown, so a second END cannot show it
        // again.
        Payloads.RunFinished ours = waiting;
        waiting = null;
        if (ours != null) {
            showResult(ours);
        } else if (ClientState.isRunning() && !Session.isHosted()) {
            if (Session.localIsMatchWinner()) Network.winByDefault();
            else Network.loseRace();
        }
    }

    private static void runFinished(Payloads.RunFinished finished) {
        // The client is marked stopped before anything else, including the early return below.
        ClientState.stopped();
        // A race that ended while leaving the world is neither reported nor shown.
        if (WorldActions.raceEndedOnTheWayOut()) return;
        boolean found = found(finished);
        // A found item reports its seconds and hundredths; any other ending reports only its
        // detail.
        if (found) Session.reportFinish(finished.seconds(), finished.centis(), finished.itemId());
        else Session.reportOut(finished.detail(), finished.itemId());
        // The match goes on without us: wait for its end before the verdict.
        if (Session.isActive() && !Session.isMatchDecided()) {
            // The result is held for matchEnded to show. Meanwhile a waiting screen appears only
            // when the setting is ASK.
            waiting = finished;
            if (afterRun(RunMode.current()) == ModConfig.AfterRun.ASK) ResultsPrompt.show(() -> new WaitingScreen(finished.seconds(), found));
            return;
        }
        showResult(finished);
    }

    /** "After a run" counts in private lobbies only; every other run asks. */
    private static ModConfig.AfterRun afterRun(RunMode mode) {
        // For example, a config set to AUTO_RESET still gives ASK in a public match.
        return mode == RunMode.PRIVATE ? ConfigManager.get().afterRun : ModConfig.AfterRun.ASK;
    }

    private static boolean found(Payloads.RunFinished finished) {
        // Both conditions must hold: a WON outcome with any other detail counts as not found and
        // is reported as out.
        return finished.outcome() == RunRecord.Outcome.WON && "found it".equals(finished.detail());
    }

    /** Sums the run up once, logs it, plays its cue and puts up its result screen, as "After a run" says. */
    private static void showResult(Payloads.RunFinished finished) {
        boolean found = found(finished);
        // Difficulty and rerolls come from ClientState and not from the payload, so this has to
        // run while ClientState still holds the finished run.
        RunSummary summary = RunSummary.of(finished.itemId(), ClientState.difficulty(), finished.seconds(),
                finished.centis(), found, finished.detail(), ClientState.rerollsUsed(), MojangAuth.knownProfile());
        Long seed = Session.matchSeed();
        // A missing match seed is logged as 0. The nether flag comes from the session's active
        // dimension.
        MatchLogs.record(summary, false, false, Session.activeDimension() == DimensionPool.NETHER, seed == null ? 0L : seed);
        // Practice runs play no match cue, only a cue on a new personal best. When the endgame
        // outro takes the moment, no cue plays here.
        if (Practice.isActive()) {
            Practice.noteEnded(finished.centis(), found, summary.personalBest);
            if (summary.personalBest) Cues.practiceBest();
        } else if (!EndgameScreen.outroTakesTheMoment(summary)) {
            if (summary.won()) Cues.matchWon();
            else if (summary.drew() || summary.undecided()) Cues.matchEnded();
            else Cues.matchLost();
        }
        ModConfig.AfterRun after = afterRun(summary.mode);
        // Auto Reset does what the result screen's Play Again does in a session: the host proposes the next match.
        if (after == ModConfig.AfterRun.AUTO_RESET) Session.proposeNewMatch();
        if (after != ModConfig.AfterRun.ASK) return;
        if (EndgameScreen.showsFor(summary.mode)) {
            // Only versus results carry the session's last end reason; any other result gets an
            // empty line.
            String line = summary.versus ? Session.lastEndReason() : "";
            ResultsPrompt.show(() -> new EndgameScreen(summary, line));
        } else {
            ResultsPrompt.show(() -> new VictoryScreen(summary));
        }
    }

    /** The title screen's rejoin tile: back into the saved world and the room it raced in. */
    private static void rejoinLocalMatch(Minecraft minecraft) {
        // With nothing saved to offer, the tile does nothing.
        RejoinStore.Saved saved = RejoinStore.offered(minecraft);
        if (saved == null) return;
        // The rejoin room, the run to resume and the match rules are all set before the world
        // opens. The rejoin screen, given the saved aliveAt, opens once the world is in.
        Session.adoptRejoin(RejoinStore.asRejoinable(saved));
        RunManager.armResume(new RunManager.Resume(saved.targetId, saved.difficulty, saved.rerollsUsed, saved.runStartedAt));
        MatchRules.set(RejoinStore.policyFor(saved));
        WorldActions.openExistingWorld(minecraft, saved.levelId,
                () -> minecraft.gui.setScreen(new RejoinScreen(saved.aliveAt)));
    }

    /** The practice page's start: a world for the item behind the intro, the run once it lets go. */
    private static void startPractice(Minecraft minecraft) {
        // Without a chosen practice target, nothing starts.
        Target target = Practice.target();
        if (target == null) return;
        // The practice rules are set now and armed only when the intro lets go, right before the
        // run starts on the target's classified band.
        MatchRules.set(MatchRules.Policy.forPractice());
        LoadingTakeover.open(LoadingTakeover.Kind.PRACTICE);
        LoadingTakeover.whenReleased(() -> {
            MatchRules.arm();
            Network.startShared(target.id(), ItemTiers.classify(target));
        });
        // Nobody else says go in practice: it comes once the intro's clock has started.
        WorldActions.openSeededWorld(minecraft, Practice.seedForNextWorld(), () -> WorldActions.waitFor(
                () -> LoadingTakeover.now() > 0, LoadingTakeover::go, 30_000, "the practice intro"));
    }

    /** The hub's one-shot news. */
    private static void takeFromHub(Minecraft minecraft) {
        // A rematch ticket's band falls back to the session's public band when Difficulty.byId
        // returns null. The client hops race servers before joining.
        RankedApi.HostedTicket rematch = Hub.takeRematch();
        if (rematch != null) {
            Difficulty band = Difficulty.byId(rematch.band);
            WorldActions.hopRaceServer(minecraft, () -> HostedConnect.joinMatch(minecraft, minecraft.gui.screen(),
                    band == null ? Session.publicBand() : band, rematch, false));
        }
        // Only whether a refusal arrived matters; its value is not used.
        if (Hub.takeRematchRefused() != null) Session.refuseRematch();
    }

    private static void handleKeys(Minecraft minecraft) {
        // Each while loop handles every click queued since the last tick. A press goes to the
        // first branch that applies: replay, then spectating, then a parked result, and finally
        // the speedrun screen.
        while (OPEN_SCREEN.consumeClick()) {
            if (ReplayPlayback.isActive()) ReplayPlayback.get().firstPersonOrSwitch();
            else if (Spectating.isActive()) Spectating.switchPlayer();
            else if (ResultsPrompt.isParked()) ResultsPrompt.unpark();
            else minecraft.gui.setScreen(new SpeedrunScreen());
        }
        // Reroll is ignored unless ClientState allows it.
        while (REROLL.consumeClick()) {
            if (ReplayPlayback.isActive()) ReplayPlayback.get().teleportToRacer();
            else if (Spectating.isActive()) Spectating.teleportToRacer();
            else if (ClientState.canReroll()) {
                // As the speedrun screen does: a vote in multiplayer, straight to the server alone.
                if (Session.isMultiplayer()) Session.proposeVote(SessionMessage.VoteKind.REROLL);
                else Network.reroll();
            }
        }
        while (REPLAY_CONTROLS.consumeClick()) {
            // Replay controls open only during a replay and only when no other screen is up.
            if (ReplayPlayback.isActive() && minecraft.gui.screen() == null) minecraft.gui.setScreen(new ReplayControlsScreen());
        }
        // The next-player key does nothing unless spectating.
        while (NEXT_PLAYER.consumeClick()) {
            if (Spectating.isActive()) Spectating.nextPlayer();
        }
    }

    /** The in-world HUD: the panels in design units, the replay strip and tab list as they lay out. */
    private static void drawHud(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // The panels draw inside UiScale's push, and finally pops it even if a panel throws. The
        // replay strip and tab list are drawn after the pop, at the game's own scale.
        UiScale.push(graphics);
        try {
            RunHud.render(graphics);
            ItemRoll.render(graphics);
            // The mod's own screens draw the notices over themselves.
            if (!(minecraft.gui.screen() instanceof CyrilixScreen)) Notices.render(graphics, UiScale.guiWidth(graphics));
        } finally {
            UiScale.pop(graphics);
        }
        ReplayHud.render(graphics);
        // The tab list shows only while it is wanted and the player-list key is held.
        if (TabList.wanted() && minecraft.options.keyPlayerList.isDown()) TabList.render(graphics);
    }
}
