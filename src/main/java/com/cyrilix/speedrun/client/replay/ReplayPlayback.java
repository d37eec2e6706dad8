/*
 * Replays a recorded race inside the client by writing saved packet frames into an in-memory Netty
 * channel whose pipeline ends in the normal client packet handler. open builds the playback,
 * connects, feeds the configuration frames, then jumps to the start position. After that, each
 * client tick advances a wall-clock position by 50 ms and plays the watched racer's world frames
 * and every racer's body track up to it. An inbound Router filters each decoded packet against
 * allowlists and rewrites logins and respawns so the viewer stays a spectator. It also sends
 * body-track packets to per-racer player entities and player-state packets to per-racer holders
 * used by the HUD and inventory screens. Backward jumps and racer switches reset the level and
 * replay forward from the last login or dimension change, with one playback at a time kept in a
 * static field that the static queries consult before falling back to SpectateEyes.
 */
package com.cyrilix.speedrun.client.replay;

import com.mojang.authlib.GameProfile;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.CyrilixSpeedrunClient;
import com.cyrilix.speedrun.client.screen.ReplayControlsScreen;
import com.cyrilix.speedrun.mixin.AbstractClientPlayerAccessor;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Profiles;
import com.cyrilix.speedrun.replay.LoadedReplay;
import com.cyrilix.speedrun.replay.ReplayContainer;
import com.cyrilix.speedrun.replay.ReplayTrace;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.telemetry.TelemetryEventSender;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.CommonPacketTypes;
import net.minecraft.network.protocol.configuration.ConfigurationPacketTypes;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSwingAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.GamePacketTypes;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Plays a recorded race back through an in-memory client connection: the
 * watched racer's world recording feeds the level, and every racer's body
 * track is routed to a stand-in player entity of its own.
 */
public final class ReplayPlayback implements com.cyrilix.speedrun.client.replay.ReplayScreens.Watched {

    /** Entity id the viewer's own player logs in with. */
    public static final int CAMERA_ID = -7000001;

    /**
     * The placeholder dimension that resetLevel respawns the client into; it is used nowhere else
     * in this class.
     */
    private static final ResourceKey<Level> RESET_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("cyrilix_speedrun", "replay_reset"));

    /**
     * Replay time that each client tick advances; because applySpeed raises the level's tick rate,
     * these ticks come speed times as often, which is what tickMillis reports.
     */
    private static final long TICK_MS = 50L;
    /**
     * Playback multipliers indexed by speedIndex; cycleSpeed wraps around with floorMod, so
     * stepping past x16 lands on x1.
     */
    private static final int[] SPEEDS = {1, 2, 4, 8, 16};
    /**
     * The default flying speed; holdCamera and flySpeed express the viewer's chosen speed as a
     * multiple of it.
     */
    private static final float BASE_FLY = 0.05F;

    /**
     * The one running playback, or null; open sets it before connecting, and leave, forget or a
     * failed open clear it. Every static query below checks it first.
     */
    private static ReplayPlayback active;
    /**
     * Multiples of BASE_FLY that flySpeed can report; a speed between them reports 0.
     */
    public static final int[] FLY_SPEEDS = {1, 2, 4, 8};

    // --- packet taxonomy. Anything not in CONFIG_ALLOWED or PLAY_ALLOWED never replays. ---

    /** Packet types that have no play id in the running version. */
    static final List<String> STALE = new ArrayList<>();

    /**
     * Turns packet types into the play ids that WorldRecording frames carry; a type with a
     * negative id is logged and recorded in STALE instead of joining the set, so it simply never
     * matches a frame.
     */
    @SafeVarargs
    private static Set<Integer> ids(PacketType<?>... types) {
        Set<Integer> out = new HashSet<>();
        for (PacketType<?> type : types) {
            int id = WorldRecording.id(type);
            if (id >= 0) {
                out.add(id);
            } else {
                CyrilixSpeedrun.LOGGER.warn("Replay packet {} is not a play packet", type);
                STALE.add(String.valueOf(type));
            }
        }
        // The returned set is immutable and shared by every lookup in playWorld and aboutARacer.
        return Set.copyOf(out);
    }

    /** Never replayed: connection upkeep, server control and debug packets. */
    private static final Set<Integer> DROPPED = ids(CommonPacketTypes.CLIENTBOUND_KEEP_ALIVE,
            CommonPacketTypes.CLIENTBOUND_PING, CommonPacketTypes.CLIENTBOUND_CUSTOM_PAYLOAD,
            CommonPacketTypes.CLIENTBOUND_DISCONNECT, CommonPacketTypes.CLIENTBOUND_TRANSFER,
            CommonPacketTypes.CLIENTBOUND_STORE_COOKIE, CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_PUSH,
            CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_POP, CommonPacketTypes.CLIENTBOUND_SERVER_LINKS,
            CommonPacketTypes.CLIENTBOUND_CUSTOM_REPORT_DETAILS, CommonPacketTypes.CLIENTBOUND_SHOW_DIALOG,
            CommonPacketTypes.CLIENTBOUND_CLEAR_DIALOG, GamePacketTypes.CLIENTBOUND_START_CONFIGURATION,
            GamePacketTypes.CLIENTBOUND_SET_CAMERA, GamePacketTypes.CLIENTBOUND_OPEN_SIGN_EDITOR,
            GamePacketTypes.CLIENTBOUND_OPEN_BOOK, GamePacketTypes.CLIENTBOUND_PLAYER_COMBAT_ENTER,
            GamePacketTypes.CLIENTBOUND_PLAYER_COMBAT_END, GamePacketTypes.CLIENTBOUND_PLAYER_COMBAT_KILL,
            GamePacketTypes.CLIENTBOUND_PLAYER_ABILITIES, GamePacketTypes.CLIENTBOUND_PLAYER_LOOK_AT,
            GamePacketTypes.CLIENTBOUND_PLAYER_ROTATION, GamePacketTypes.CLIENTBOUND_TICKING_STATE,
            GamePacketTypes.CLIENTBOUND_TICKING_STEP, GamePacketTypes.CLIENTBOUND_COMMANDS,
            GamePacketTypes.CLIENTBOUND_COMMAND_SUGGESTIONS, GamePacketTypes.CLIENTBOUND_CUSTOM_CHAT_COMPLETIONS,
            GamePacketTypes.CLIENTBOUND_AWARD_STATS, GamePacketTypes.CLIENTBOUND_DEBUG_SAMPLE,
            GamePacketTypes.CLIENTBOUND_DEBUG_BLOCK_VALUE, GamePacketTypes.CLIENTBOUND_DEBUG_CHUNK_VALUE,
            GamePacketTypes.CLIENTBOUND_DEBUG_ENTITY_VALUE, GamePacketTypes.CLIENTBOUND_DEBUG_EVENT,
            GamePacketTypes.CLIENTBOUND_GAME_TEST_HIGHLIGHT_POS, GamePacketTypes.CLIENTBOUND_TEST_INSTANCE_BLOCK_STATUS,
            GamePacketTypes.CLIENTBOUND_LOW_DISK_SPACE_WARNING, GamePacketTypes.CLIENTBOUND_TAG_QUERY);

    /** Sounds, particles and titles: skipped while jumping. */
    private static final Set<Integer> EFFECTS = ids(GamePacketTypes.CLIENTBOUND_SOUND,
            GamePacketTypes.CLIENTBOUND_SOUND_ENTITY, GamePacketTypes.CLIENTBOUND_LEVEL_PARTICLES,
            GamePacketTypes.CLIENTBOUND_LEVEL_EVENT, GamePacketTypes.CLIENTBOUND_EXPLODE,
            GamePacketTypes.CLIENTBOUND_ANIMATE, GamePacketTypes.CLIENTBOUND_HURT_ANIMATION,
            GamePacketTypes.CLIENTBOUND_DAMAGE_EVENT, GamePacketTypes.CLIENTBOUND_TAKE_ITEM_ENTITY,
            GamePacketTypes.CLIENTBOUND_BLOCK_DESTRUCTION, GamePacketTypes.CLIENTBOUND_SET_TITLE_TEXT,
            GamePacketTypes.CLIENTBOUND_SET_SUBTITLE_TEXT, GamePacketTypes.CLIENTBOUND_SET_ACTION_BAR_TEXT,
            GamePacketTypes.CLIENTBOUND_SET_TITLES_ANIMATION, GamePacketTypes.CLIENTBOUND_STOP_SOUND);

    /**
     * Play ids the class compares raw frames against one at a time; each is negative when
     * WorldRecording has no play id for the type, as ids() treats it.
     */
    private static final int LOGIN = WorldRecording.id(GamePacketTypes.CLIENTBOUND_LOGIN);
    private static final int RESPAWN = WorldRecording.id(GamePacketTypes.CLIENTBOUND_RESPAWN);
    private static final int FORGET_CHUNK = WorldRecording.id(GamePacketTypes.CLIENTBOUND_FORGET_LEVEL_CHUNK);
    private static final int ADD_ENTITY = WorldRecording.id(GamePacketTypes.CLIENTBOUND_ADD_ENTITY);
    private static final int ADVANCEMENTS = WorldRecording.id(GamePacketTypes.CLIENTBOUND_UPDATE_ADVANCEMENTS);
    private static final int RECIPES_ADD = WorldRecording.id(GamePacketTypes.CLIENTBOUND_RECIPE_BOOK_ADD);

    /** Configuration packets a replay may apply. */
    static final Set<PacketType<?>> CONFIG_ALLOWED = Set.of(
            ConfigurationPacketTypes.CLIENTBOUND_REGISTRY_DATA,
            ConfigurationPacketTypes.CLIENTBOUND_UPDATE_ENABLED_FEATURES,
            ConfigurationPacketTypes.CLIENTBOUND_SELECT_KNOWN_PACKS,
            ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION,
            CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS);

    /** The replayable allowlist. EVERYTHING not in this set never replays. */
    static final Set<PacketType<?>> PLAY_ALLOWED;
    static {
        // Checked by type on decoded packets in Router.allowed, whereas DROPPED, EFFECTS and the
        // other id sets are checked on raw frames before decoding; a packet must pass both layers
        // to reach the client.
        PLAY_ALLOWED = Set.of(
                GamePacketTypes.CLIENTBOUND_ADD_ENTITY,
                GamePacketTypes.CLIENTBOUND_ANIMATE,
                GamePacketTypes.CLIENTBOUND_BLOCK_CHANGED_ACK,
                GamePacketTypes.CLIENTBOUND_BLOCK_DESTRUCTION,
                GamePacketTypes.CLIENTBOUND_BLOCK_ENTITY_DATA,
                GamePacketTypes.CLIENTBOUND_BLOCK_EVENT,
                GamePacketTypes.CLIENTBOUND_BLOCK_UPDATE,
                GamePacketTypes.CLIENTBOUND_BOSS_EVENT,
                GamePacketTypes.CLIENTBOUND_CHANGE_DIFFICULTY,
                GamePacketTypes.CLIENTBOUND_CHUNK_BATCH_FINISHED,
                GamePacketTypes.CLIENTBOUND_CHUNK_BATCH_START,
                GamePacketTypes.CLIENTBOUND_CHUNKS_BIOMES,
                GamePacketTypes.CLIENTBOUND_CLEAR_TITLES,
                GamePacketTypes.CLIENTBOUND_CONTAINER_CLOSE,
                GamePacketTypes.CLIENTBOUND_CONTAINER_SET_CONTENT,
                GamePacketTypes.CLIENTBOUND_CONTAINER_SET_DATA,
                GamePacketTypes.CLIENTBOUND_CONTAINER_SET_SLOT,
                GamePacketTypes.CLIENTBOUND_COOLDOWN,
                GamePacketTypes.CLIENTBOUND_DAMAGE_EVENT,
                GamePacketTypes.CLIENTBOUND_ENTITY_EVENT,
                GamePacketTypes.CLIENTBOUND_ENTITY_POSITION_SYNC,
                GamePacketTypes.CLIENTBOUND_EXPLODE,
                GamePacketTypes.CLIENTBOUND_ADD_TRANSIENT_BLOCK,
                GamePacketTypes.CLIENTBOUND_FORGET_LEVEL_CHUNK,
                GamePacketTypes.CLIENTBOUND_GAME_EVENT,
                GamePacketTypes.CLIENTBOUND_HURT_ANIMATION,
                GamePacketTypes.CLIENTBOUND_INITIALIZE_BORDER,
                GamePacketTypes.CLIENTBOUND_LEVEL_CHUNK_WITH_LIGHT,
                GamePacketTypes.CLIENTBOUND_LEVEL_EVENT,
                GamePacketTypes.CLIENTBOUND_LEVEL_PARTICLES,
                GamePacketTypes.CLIENTBOUND_LIGHT_UPDATE,
                GamePacketTypes.CLIENTBOUND_LOGIN,
                GamePacketTypes.CLIENTBOUND_MAP_ITEM_DATA,
                GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_POS,
                GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_POS_ROT,
                GamePacketTypes.CLIENTBOUND_MOVE_MINECART_ALONG_TRACK,
                GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_ROT,
                GamePacketTypes.CLIENTBOUND_MOVE_VEHICLE,
                GamePacketTypes.CLIENTBOUND_OPEN_SCREEN,
                GamePacketTypes.CLIENTBOUND_GAME_RULE_VALUES,
                GamePacketTypes.CLIENTBOUND_PLAYER_INFO_REMOVE,
                GamePacketTypes.CLIENTBOUND_PLAYER_INFO_UPDATE,
                GamePacketTypes.CLIENTBOUND_PLAYER_POSITION,
                GamePacketTypes.CLIENTBOUND_RECIPE_BOOK_ADD,
                GamePacketTypes.CLIENTBOUND_RECIPE_BOOK_REMOVE,
                GamePacketTypes.CLIENTBOUND_RECIPE_BOOK_SETTINGS,
                GamePacketTypes.CLIENTBOUND_REMOVE_ENTITIES,
                GamePacketTypes.CLIENTBOUND_REMOVE_MOB_EFFECT,
                GamePacketTypes.CLIENTBOUND_RESPAWN,
                GamePacketTypes.CLIENTBOUND_ROTATE_HEAD,
                GamePacketTypes.CLIENTBOUND_SECTION_BLOCKS_UPDATE,
                GamePacketTypes.CLIENTBOUND_SET_ACTION_BAR_TEXT,
                GamePacketTypes.CLIENTBOUND_SET_BORDER_CENTER,
                GamePacketTypes.CLIENTBOUND_SET_BORDER_LERP_SIZE,
                GamePacketTypes.CLIENTBOUND_SET_BORDER_SIZE,
                GamePacketTypes.CLIENTBOUND_SET_BORDER_WARNING_DELAY,
                GamePacketTypes.CLIENTBOUND_SET_BORDER_WARNING_DISTANCE,
                GamePacketTypes.CLIENTBOUND_SET_CHUNK_CACHE_CENTER,
                GamePacketTypes.CLIENTBOUND_SET_CHUNK_CACHE_RADIUS,
                GamePacketTypes.CLIENTBOUND_SET_DEFAULT_SPAWN_POSITION,
                GamePacketTypes.CLIENTBOUND_SET_DISPLAY_OBJECTIVE,
                GamePacketTypes.CLIENTBOUND_SET_ENTITY_DATA,
                GamePacketTypes.CLIENTBOUND_SET_ENTITY_LINK,
                GamePacketTypes.CLIENTBOUND_SET_ENTITY_MOTION,
                GamePacketTypes.CLIENTBOUND_SET_EQUIPMENT,
                GamePacketTypes.CLIENTBOUND_SET_EXPERIENCE,
                GamePacketTypes.CLIENTBOUND_SET_HEALTH,
                GamePacketTypes.CLIENTBOUND_SET_HELD_SLOT,
                GamePacketTypes.CLIENTBOUND_SET_OBJECTIVE,
                GamePacketTypes.CLIENTBOUND_SET_PASSENGERS,
                GamePacketTypes.CLIENTBOUND_SET_PLAYER_TEAM,
                GamePacketTypes.CLIENTBOUND_SET_SCORE,
                GamePacketTypes.CLIENTBOUND_SET_SIMULATION_DISTANCE,
                GamePacketTypes.CLIENTBOUND_SET_SUBTITLE_TEXT,
                GamePacketTypes.CLIENTBOUND_SET_TIME,
                GamePacketTypes.CLIENTBOUND_SET_TITLE_TEXT,
                GamePacketTypes.CLIENTBOUND_SET_TITLES_ANIMATION,
                GamePacketTypes.CLIENTBOUND_SOUND_ENTITY,
                GamePacketTypes.CLIENTBOUND_SOUND,
                GamePacketTypes.CLIENTBOUND_STOP_SOUND,
                GamePacketTypes.CLIENTBOUND_SWING_ANIMATION,
                GamePacketTypes.CLIENTBOUND_SYSTEM_CHAT,
                GamePacketTypes.CLIENTBOUND_TAB_LIST,
                GamePacketTypes.CLIENTBOUND_TAKE_ITEM_ENTITY,
                GamePacketTypes.CLIENTBOUND_TELEPORT_ENTITY,
                GamePacketTypes.CLIENTBOUND_UPDATE_ADVANCEMENTS,
                GamePacketTypes.CLIENTBOUND_UPDATE_ATTRIBUTES,
                GamePacketTypes.CLIENTBOUND_UPDATE_MOB_EFFECT,
                GamePacketTypes.CLIENTBOUND_UPDATE_RECIPES,
                GamePacketTypes.CLIENTBOUND_PROJECTILE_POWER,
                GamePacketTypes.CLIENTBOUND_WAYPOINT,
                GamePacketTypes.CLIENTBOUND_RESET_SCORE,
                GamePacketTypes.CLIENTBOUND_SET_CURSOR_ITEM,
                GamePacketTypes.CLIENTBOUND_SET_PLAYER_INVENTORY,
                GamePacketTypes.CLIENTBOUND_MOUNT_SCREEN_OPEN,
                GamePacketTypes.CLIENTBOUND_PLACE_GHOST_RECIPE,
                GamePacketTypes.CLIENTBOUND_MERCHANT_OFFERS,
                CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS);
    }

    /** Refused packets so far; only the first few are logged. */
    private static int refusedPackets;

    /**
     * Both allowlists are checked for every packet, so a configuration packet seen during play, or
     * the reverse, is still accepted if it appears in either set.
     */
    private static boolean allowed(Packet<?> packet) {
        PacketType<?> type = packet.type();
        if (CONFIG_ALLOWED.contains(type) || PLAY_ALLOWED.contains(type)) {
            return true;
        }
        // The post-increment counts every refusal but only the first twenty are logged, so a long
        // replay does not flood the log with the same skipped types.
        if (refusedPackets++ < 20) {
            CyrilixSpeedrun.LOGGER.info("Replay packet skipped: {}", type);
        }
        return false;
    }

    /** True for a line in the vanilla player chat or announcement format. */
    private static boolean typed(Component line) {
        // Only translatable lines whose key is one of the two vanilla chat formats count as typed;
        // literal lines, other translation keys and null all return false.
        return line != null
                && line.getContents() instanceof TranslatableContents words
                && ("chat.type.text".equals(words.getKey())
                        || "chat.type.announcement".equals(words.getKey()));
    }

    /** The words without their actions: formatting survives, every click,
     * hover and insertion is dropped. */
    private static Component harmless(Component line) {
        // visit walks every styled text segment in order; each is rebuilt as a literal with the
        // same style minus click, hover and insertion, so translated lines arrive already
        // flattened into plain text.
        var out = Component.empty();
        line.visit((style, text) -> {
            out.append(Component.literal(text)
                    .withStyle(style.withClickEvent(null).withHoverEvent(null).withInsertion(null)));
            // Returning an empty Optional tells visit to continue, so every segment is copied.
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /**
     * Per-racer playback state: the racer's recording, the entities that stand in for them (body
     * in the level, holder for HUD and inventories), and the screen state last read from their
     * world track. Apart from the final fields, resetLevel and the frame routing overwrite all of
     * it.
     */
    private static final class Racer {
        final int index;
        final LoadedReplay.View view;
        final WorldRecording world;
        final GameProfile profile;
        /**
         * Entity ids this racer's body has spawned with; aboutARacer drops world packets that
         * target these, so only the body track moves and changes the body. routeBody adds each new
         * spawn's id.
         */
        final Set<Integer> ids = new HashSet<>();
        ReplayBody holder;
        /**
         * The racer's visible player in the shown level, or null while they are in another
         * dimension, despawned, or between levels.
         */
        ReplayBody body;
        /**
         * Dimension of the racer's latest body frame, in dimensionShown's numbering, or -1 after a
         * removal; healBodies rebuilds when this equals the shown dimension but no live body
         * exists.
         */
        int bodyDimension = -1;
        /**
         * Index of the next body-track record not yet played.
         */
        int bodyCursor;
        /**
         * Block this body is cracking, as set by noteMining; it is cleared when the crack ends,
         * the block turns to air, or the body is removed.
         */
        net.minecraft.core.BlockPos mining;
        int miningTicks;
        /**
         * Tick of the body's last swing, starting far in the past so miningEffects stays silent
         * until a swing; halving MIN_VALUE keeps ticks - swungAt from overflowing.
         */
        int swungAt = Integer.MIN_VALUE / 2;
        /**
         * Where the racer's cursor was over an open container, updated from kind-4 world frames;
         * CLOSED means no container is open.
         */
        ReplayContainer.Pointer pointer = ReplayContainer.Pointer.CLOSED;
        net.minecraft.network.chat.Component containerTitle;
        com.cyrilix.speedrun.net.Payloads.Book book;
        /**
         * Selected book entry from kind-6 frames; -1 means nothing is picked.
         */
        int bookPick = -1;
        com.cyrilix.speedrun.net.Payloads.Drag drag;
        /**
         * Mount jump charge from kind-8 frames, which watchedJumpCharge clamps to 0..100 and
         * scales to 0..1.
         */
        int rideJump;
        com.cyrilix.speedrun.net.Payloads.OwnScreen ownScreen;
        /** Entity id to the wall time it was last steered, so its echoes are not played back. */
        final Map<Integer, Long> steered = new HashMap<>();

        /**
         * Collects every spawn id from the whole body track up front, so world packets about this
         * racer are filtered even before their body has spawned in this session.
         */
        Racer(int index, LoadedReplay.View view, WorldRecording world) {
            this.index = index;
            this.view = view;
            this.world = world;
            this.profile = profileOf(view, world);
            // A racer with no recorded world has no body track; ids stays empty and nothing is
            // filtered for them.
            if (world != null) {
                // Every entity id this racer's body track ever spawned.
                int addEntity = ADD_ENTITY;
                for (ReplayContainer.Record record : world.body) {
                    if (ReplayContainer.packetId(record.frame()) == addEntity) {
                        // MIN_VALUE marks a frame too short to hold an entity id, so that frame is
                        // skipped rather than added.
                        int id = varintAfterId(record.frame());
                        if (id != Integer.MIN_VALUE) ids.add(id);
                    }
                }
            }
        }

        String name() { return view.name(); }
    }

    /**
     * Shared client instance; every level, camera and screen operation goes through it.
     */
    private final Minecraft minecraft;
    private final LoadedReplay replay;
    private final List<Racer> racers = new ArrayList<>();
    /**
     * Screen shown again on leave; it is also passed into the connection cookie, and tickOnce uses
     * it to tell the join's loading phase apart from play.
     */
    private final Screen returnTo;

    /** Whose eyes the viewer is in, and whose panel shows. Keys act on this player. */
    private int watching;

    /**
     * Null until connect runs; deliver ignores frames while it is null.
     */
    private EmbeddedChannel channel;
    private Connection connection;
    private final Router router = new Router();
    private final ReplayHands hands = new ReplayHands();
    /**
     * Index of the next frame of the watched racer's world recording that has not been played.
     */
    private int cursor;
    /**
     * Playback position in milliseconds of the watched recording; it holds Long.MIN_VALUE before
     * the first playTo, which wall() reports as 0.
     */
    private long wall;
    /**
     * Longest recorded duration among the racers, never below 1.
     */
    private final long durationMs;

    /**
     * Index into SPEEDS; 0 means x1.
     */
    private int speedIndex;
    private boolean paused;
    /**
     * Set once wall reaches durationMs; freezes ticking until a seek moves back or togglePause
     * restarts.
     */
    private boolean ended;
    /**
     * True only while a jump's playTo runs and during rebuildBodies' replay; it skips effects,
     * ghost recipes and sounds, and makes audible() false.
     */
    private boolean fast;
    /**
     * True across a level reset and forward replay in rebuildTo and switchTo; it hides loading
     * screens, pauses healBodies, skips stepBehind, and stops a level change from counting as
     * riding across.
     */
    private boolean rebuilding;
    /** Set once the loading screen is gone after joining; from then on level loads stay hidden. */
    private boolean settled;
    /** The next player position packet places the camera. */
    private boolean placeCamera;
    /**
     * Set when the camera was inside the watched body as it left or the level changed; the next
     * spawn of that body takes the camera back.
     */
    private boolean ridingAcross;
    /**
     * Set by the first login, which joins the viewer; every later login is applied as a respawn.
     */
    private boolean joined;
    /**
     * Set by a configuration frame in the middle of a recording; world frames are skipped until
     * the next login arrives.
     */
    private boolean skippingConfig;
    /**
     * Cached dimension of login and respawn frames by frame index; switchTo clears it because the
     * indexes belong to one racer's recording.
     */
    private final Map<Integer, ResourceKey<Level>> dimensionAt = new HashMap<>();
    /**
     * Index of the racer whose body frame is in the channel, or -1 for world frames; Router reads
     * it to hand the decoded packet to routeBody.
     */
    private int deliveringBody = -1;

    /**
     * The viewer's chosen fly speed in real-time terms, before holdCamera divides it by the
     * playback rate.
     */
    private float flySpeed = BASE_FLY;
    /**
     * Speed holdCamera last wrote to the abilities, -1 before the first write; a different value
     * found there later means the viewer changed it.
     */
    private float lastSetSpeed = -1f;
    /**
     * Playback rate in effect at the previous holdCamera, used to rescale velocity when the rate
     * changes.
     */
    private float lastRate = 1f;

    /**
     * Client ticks played while a level and player exist; it times swings, mining sounds and heal
     * retries.
     */
    private int ticks;

    /**
     * One Racer per view in the replay; views beyond the worlds list get a null world, and such
     * racers are never watched or switched to.
     */
    private ReplayPlayback(Minecraft minecraft, LoadedReplay replay, List<WorldRecording> worlds, Screen returnTo) {
        this.minecraft = minecraft;
        this.replay = replay;
        this.returnTo = returnTo;
        // Starts at 1 so the playback has a positive length even when no racer has a world.
        long duration = 1L;
        for (int i = 0; i < replay.views().size(); i++) {
            WorldRecording world = i < worlds.size() ? worlds.get(i) : null;
            racers.add(new Racer(i, replay.views().get(i), world));
            if (world != null) {
                duration = Math.max(duration, world.meta.durationMs());
            }
        }
        this.durationMs = duration;
        // Chat is merged once here; later seeks only move chatCursor through the merged list.
        gatherChat();
    }

    // --- the chat both of them said, as the viewer reads it ---

    private final List<ReplayTrace.Moment> chat = new ArrayList<>();
    /**
     * Next merged chat line not yet said; reset to 0 whenever a rebuild clears the chat.
     */
    private int chatCursor;

    /**
     * Merges every racer's chat moments into one list sorted by race time, dropping lines seen in
     * both traces. Example: A says gg at 1000 centis in A's trace and at 1040 in B's; 40 is within
     * 100, so the second copy is dropped, while one at 1150 would be kept.
     */
    private void gatherChat() {
        for (Racer racer : racers) {
            for (ReplayTrace.Moment moment : racer.view.trace().moments()) {
                if (moment.type() != com.cyrilix.speedrun.replay.ReplayMoment.CHAT
                        || moment.text() == null || moment.text().isBlank()) continue;
                // The same line from the same speaker within a second, seen in
                // both traces, is kept once.
                boolean twice = false;
                // Each candidate is compared with every line already kept, across both racers'
                // traces.
                for (ReplayTrace.Moment kept : chat) {
                    if (Objects.equals(kept.who(), moment.who())
                            && kept.text().equals(moment.text())
                            && Math.abs(kept.centis() - moment.centis()) <= 100) { twice = true; break; }
                }
                if (!twice) chat.add(moment);
            }
        }
        // The traces are appended one racer after another, so the merged list is sorted here;
        // List.sort is stable, so lines at equal times keep racer order.
        chat.sort(java.util.Comparator.comparingInt(ReplayTrace.Moment::centis));
    }

    /** Speak every line whose moment has arrived; while jumping, the lines
     * passed over are not said. */
    private void sayChatTo(long target, boolean jumping) {
        // Wall time is converted to race centiseconds through the watched racer's meta, so both
        // racers' chat is timed on the watched recording's clock; target is clamped at 0 first.
        int reached = watched().world.meta.raceCentis(Math.max(0, target));
        while (chatCursor < chat.size() && chat.get(chatCursor).centis() <= reached) {
            var line = chat.get(chatCursor++);
            // During a jump the cursor still passes skipped lines, so they are never said
            // afterwards.
            if (jumping) continue;
            say(line);
        }
    }

    /** Vanilla's own line shape: name, separator, words. */
    private void say(ReplayTrace.Moment line) {
        // A racer's name is decorated with the label of their profile; anyone
        // else's label comes from the name alone.
        String who = line.who() == null || line.who().isEmpty() ? "?" : line.who();
        // The last racer whose name matches, ignoring case, supplies the uuid; a speaker who
        // matches no racer has none.
        String uuid = null;
        for (Racer racer : racers) {
            if (who.equalsIgnoreCase(racer.name())) uuid = racer.view.uuid();
        }
        com.cyrilix.speedrun.client.ui.NameLabel label = null;
        if (uuid != null) {
            // Label lookup order is the stored profile's label, then the hub's label for that
            // uuid, then a label derived from the name alone.
            MojangAuth.Profile profile = Profiles.of(uuid);
            if (profile != null) label = com.cyrilix.speedrun.client.ui.NameLabel.byId(profile.label);
            if (label == null) label = com.cyrilix.speedrun.client.ui.NameLabel.byId(Hub.labelOf(uuid));
        }
        if (label == null) label = com.cyrilix.speedrun.client.ui.NameLabel.of(who);
        // With no label at all the name is shown as plain text.
        Component name = label == null
                ? Component.literal(who) : com.cyrilix.speedrun.client.ui.NameLabel.decorate(who, label);
        // Added straight to the chat HUD, not through the channel, so Router's outsider and
        // click-stripping rules do not apply to these lines.
        minecraft.gui.hud.getChat().addClientSystemMessage(
                Component.empty().withStyle(net.minecraft.ChatFormatting.WHITE)
                        .append(name).append(Component.literal(": " + line.text())));
    }

    // --- open / close ---

    public static boolean isActive() {
        // True from open until leave, forget or a failed open.
        return active != null;
    }

    /**
     * The running playback, or null.
     */
    public static ReplayPlayback get() {
        return active;
    }

    /**
     * Connect from the loading screen, apply the first world, hand back.
     * Takes ownership of the worlds on every path: on failure here, nothing
     * else will. Returns false when it could not start (wrong moment, nothing
     * reconstructible behind the file).
     */
    public static boolean open(Minecraft minecraft, LoadedReplay replay, List<WorldRecording> worlds,
                               int watch, int startCentis, Screen returnTo) {
        // A replay cannot start while another is running or while the client is in a level; the
        // worlds are still closed because the caller handed them over.
        if (active != null || minecraft.level != null) {
            closeWorlds(worlds);
            return false;
        }
        ReplayPlayback playback = new ReplayPlayback(minecraft, replay, worlds, returnTo);
        // Open looking at the first racer, from watch on, whose world was recorded.
        int first = -1;
        // Searches from watch and wraps around with floorMod; example: three racers, watch 2,
        // racer 2 has no world, so racer 0 is checked next and chosen if it has one.
        for (int i = 0; i < playback.racers.size(); i++) {
            int at = Math.floorMod(watch + i, playback.racers.size());
            if (playback.racers.get(at).world != null) { first = at; break; }
        }
        if (first < 0) {
            closeWorlds(worlds);
            return false;
        }
        playback.watching = first;
        // Set before connect so static queries such as hidesLoading and audible already answer for
        // this playback while the first frames play.
        active = playback;
        try {
            playback.connect();
            WorldRecording world = playback.watched().world;
            // startCentis is race time; wallMsFor converts it to the recording's wall clock, and a
            // negative start counts as the race start.
            long start = world.meta.wallMsFor(Math.max(0, startCentis));
            // The opening move is played as a jump, so effects and chunks that are forgotten later
            // are skipped on the way to the start point.
            playback.playTo(start, true);
            playback.fast = false;
            // Puts the viewer behind the watched body if the jump spawned one.
            playback.placeViewerOnRacer();
            playback.applySpeed();
            com.cyrilix.speedrun.client.Cues.replayOpened();
            return true;
        } catch (RuntimeException error) {
            CyrilixSpeedrun.LOGGER.error("Could not open replay", error);
            active = null;
            playback.closeQuietly();
            closeWorlds(worlds);
            return false;
        }
    }

    /**
     * Closes each world, skipping null entries and ignoring a failing close, so one bad world does
     * not keep the others open.
     */
    private static void closeWorlds(List<WorldRecording> worlds) {
        if (worlds == null) {
            return;
        }
        for (WorldRecording world : worlds) {
            if (world != null) {
                try { world.close(); } catch (RuntimeException ignored) { }
            }
        }
    }

    /**
     * Builds the client half of a connection with no server behind it: frames written inbound go
     * through the vanilla decoders, and the configuration frames are fed at once so the client
     * reaches play.
     */
    private void connect() {
        connection = new Connection(PacketFlow.CLIENTBOUND);
        Connection handler = this.connection;
        Router routing = this.router;
        // An in-memory client pipeline: the router sits before the packet
        // handler, and everything the client sends back is swallowed.
        this.channel = new EmbeddedChannel(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                // The in-memory setup and the connection's own handler provide the packet_handler
                // and encoder stages that the handlers below are placed around.
                Connection.configureInMemoryPipeline(channel.pipeline(), PacketFlow.CLIENTBOUND);
                handler.configurePacketHandler(channel.pipeline());
                // Placed ahead of packet_handler; Router.channelRead never fires the message
                // onward, so packets reach the client only through handle.
                channel.pipeline().addBefore("packet_handler", "cyrilix_replay_router", routing);
                // Outbound packets and configuration tasks the client writes are released and
                // reported as sent, so its replies vanish without error; any other message passes
                // on.
                channel.pipeline().addAfter("encoder", "cyrilix_replay_sink", new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                        if (msg instanceof Packet<?> || msg instanceof net.minecraft.network.UnconfiguredPipelineHandler.OutboundConfigurationTask) {
                            ReferenceCountUtil.release(msg);
                            promise.setSuccess();
                        } else {
                            ctx.write(msg, promise);
                        }
                    }
                });
            }
        });

        // The viewer's own name on a fresh profile.
        GameProfile viewer = new GameProfile(UUID.randomUUID(), minecraft.getUser().getName());
        // A fresh set of registry layers for the cookie below.
        var contextLayers = net.minecraft.client.multiplayer.ClientRegistryLayer.createRegistryAccess();
        // Cookie for the configuration listener, carrying the viewer's profile, disabled telemetry
        // and the return screen, with the remaining slots null or empty.
        CommonListenerCookie cookie = new CommonListenerCookie(
                new LevelLoadTracker(), viewer,
                new WorldSessionTelemetryManager(TelemetryEventSender.DISABLED, false, null, null, UUID.randomUUID()),
                contextLayers.compositeAccess(), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS,
                null, null, returnTo, new HashMap<>(), null,
                Map.of(), net.minecraft.server.ServerLinks.EMPTY, new HashMap<>(), true);
        // The connection starts in the configuration protocol in both directions, so the recorded
        // configuration frames decode.
        connection.setupInboundProtocol(ConfigurationProtocols.CLIENTBOUND,
                new ClientConfigurationPacketListenerImpl(minecraft, connection, cookie));
        connection.setupOutboundProtocol(ConfigurationProtocols.SERVERBOUND);

        // The configuration phase replays up front: it must be done before
        // play opens.
        WorldRecording world = watched().world;
        int index = 0;
        // The leading kind-1 frames make up the configuration phase; all of them are delivered
        // now, and playback resumes at the first frame after them.
        while (index < world.count() && world.kind(index) == 1) {
            deliver(world.frame(index));
            index++;
        }
        // Only frames after the configuration phase remain for playTo.
        this.cursor = index;
        // Nothing has played yet: the whole timeline is ahead of us.
        this.wall = Long.MIN_VALUE;
    }

    // --- the tick ---

    public static void tick(Minecraft minecraft) {
        // Static entry point, called every client tick; it does nothing without an active
        // playback.
        ReplayPlayback playback = active;
        if (playback == null) {
            return;
        }
        try {
            // Failures are logged and swallowed, including stack overflows, so a broken frame does
            // not stop the client tick.
            playback.tickOnce();
        } catch (RuntimeException | StackOverflowError error) {
            CyrilixSpeedrun.LOGGER.error("Replay error", error);
        }
    }

    /**
     * Order matters: the camera, followed entity, mounts, bodies and holders are brought up to
     * date first, then the level's frozen state is set, and only then does the playback advance
     * one step.
     */
    private void tickOnce() {
        ClientLevel level = minecraft.level;
        // Nothing plays while there is no level or player, such as during a level load.
        if (level == null || minecraft.player == null) {
            return;
        }
        ticks++;
        // Settling is tracked from the join onward; once settled, hidesLoading hides every later
        // level load.
        Screen screen = minecraft.gui.screen();
        // Settled once the first level is in and the loading screen is gone.
        if (joined && !(screen instanceof net.minecraft.client.gui.screens.LevelLoadingScreen)
                && screen != returnTo) settled = true;
        holdCamera();
        followRacer();
        steeredFaceTheirRider();
        healBodies();
        syncHolders();
        com.cyrilix.speedrun.client.replay.ReplayScreens.follow(this);

        // Pause, the end, or the pause screen freeze the level's ticks.
        boolean stopped = paused || ended || minecraft.gui.screen() instanceof PauseScreen;
        // Written every tick, so unpausing or leaving the pause screen unfreezes the level on the
        // next tick.
        level.tickRateManager().setFrozen(stopped);
        if (stopped) {
            return;
        }

        // Example: wall 119950 and duration 120000 give next 120000, which reaches the end, so it
        // is clamped, ended is set and the end cue plays once; later ticks then stop above.
        long next = wall + TICK_MS;
        if (next >= durationMs) {
            next = durationMs;
            ended = true;
            com.cyrilix.speedrun.client.Cues.replayEnded();
        }
        // A normal step is not a jump, so effects and chunk packets all play.
        playTo(next, false);
        miningEffects();
        // First-person hands animate only while the camera is inside a racer body.
        if (minecraft.getCameraEntity() instanceof ReplayBody ridden) {
            hands.tick(ridden);
        }
    }

    /** Deliver the watched racer's world packets up to {@code target}, then every racer's body. */
    private void playTo(long target, boolean jumping) {
        // World frames come only from the watched racer's recording; the other racers appear
        // through their body tracks.
        WorldRecording world = watched().world;
        int end = world.indexAt(target + 1);
        this.fast = jumping;
        // While jumping, packets of a chunk that is forgotten again later in
        // the jump are skipped.
        Map<Long, Integer> lastForget = jumping ? lastForgets(cursor, end) : Map.of();
        for (int i = cursor; i < end; i++) {
            playWorld(world, i, jumping, lastForget);
        }
        // cursor and wall move together, so the next step resumes exactly here.
        this.cursor = end;
        this.wall = target;

        // Bodies replay independently of the world cursor.
        playBodies(target);
        sayChatTo(target, jumping);
        // Reset to normal speed whatever jumping was, so later ticks hear effects again.
        this.fast = false;
    }

    /** One world frame; {@code jumping} skips what catching up should not play out. */
    private void playWorld(WorldRecording world, int i, boolean jumping, Map<Long, Integer> lastForget) {
        // Kinds 4 to 9 only update the watched racer's screen state and are never delivered; kind
        // 1 and any other kind fall through to the return below.
        int kind = world.kind(i);
        if (kind == 2) {                                  // configuration again: wait for the next login
            skippingConfig = true;
            return;
        }
        if (kind == 4) {                                  // the racer's pointer over a container
            ReplayContainer.Pointer pointer = world.pointer(i);
            // A frame that cannot be read leaves the previous state in place; kinds 5 to 9 follow
            // the same rule.
            if (pointer != null) {
                watched().pointer = pointer;
            }
            return;
        }
        if (kind == 9) {                                  // a screen of the mod's own
            com.cyrilix.speedrun.net.Payloads.OwnScreen screen =
                    ReplayContainer.ownScreen(world.frame(i));
            if (screen != null) watched().ownScreen = screen;
            return;
        }
        if (kind == 8) {                                  // mount jump charge
            Integer charge = ReplayContainer.rideJump(world.frame(i));
            if (charge != null) watched().rideJump = charge;
            return;
        }
        if (kind == 7) {                                  // a drag across slots
            com.cyrilix.speedrun.net.Payloads.Drag drag = ReplayContainer.drag(world.frame(i));
            if (drag != null) watched().drag = drag;
            return;
        }
        if (kind == 6) {                                  // book pick
            Integer pick = ReplayContainer.bookPick(world.frame(i));
            if (pick != null) watched().bookPick = pick;
            return;
        }
        if (kind == 5) {                                  // an open book
            com.cyrilix.speedrun.net.Payloads.Book book = ReplayContainer.book(world.frame(i));
            if (book != null) watched().book = book;
            return;
        }
        if (kind != 0) return;                            // config was delivered at connect
        int id = world.packetId(i);
        // After a configuration frame mid-recording, everything but the next login is skipped;
        // that login clears the flag and plays.
        if (skippingConfig) {
            if (id != LOGIN) return;
            skippingConfig = false;
        }
        // Connection upkeep, control and debug packets are dropped by id before any decoding.
        if (DROPPED.contains(id)) return;
        if (jumping && EFFECTS.contains(id)) return;
        long chunk = world.chunk(i);
        // Example: a jump over frames 100 to 500 where chunk C loads at 120 and is forgotten at
        // 300 skips the load, since 300 > 120; a reload of C at 350 still plays.
        if (jumping && chunk != Long.MIN_VALUE) {
            Integer forgotten = lastForget.get(chunk);
            if (forgotten != null && forgotten > i) return;
        }
        byte[] frame = world.frame(i);
        // A frame that cannot be fetched is skipped.
        if (frame == null) return;
        // Checked on the raw frame with the frame's time, before decoding.
        if (aboutARacer(id, frame, world.wall(i))) return;
        deliver(frame);
    }

    /** Packets about entities in the world. */
    private static final Set<Integer> OF_THE_WORLD = ids(
            GamePacketTypes.CLIENTBOUND_ADD_ENTITY, GamePacketTypes.CLIENTBOUND_REMOVE_ENTITIES,
            GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_POS, GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_POS_ROT,
            GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_ROT,
            GamePacketTypes.CLIENTBOUND_ENTITY_POSITION_SYNC,
            GamePacketTypes.CLIENTBOUND_TELEPORT_ENTITY, GamePacketTypes.CLIENTBOUND_ROTATE_HEAD,
            GamePacketTypes.CLIENTBOUND_SET_ENTITY_DATA, GamePacketTypes.CLIENTBOUND_SET_EQUIPMENT,
            GamePacketTypes.CLIENTBOUND_SET_PASSENGERS, GamePacketTypes.CLIENTBOUND_SET_ENTITY_LINK,
            GamePacketTypes.CLIENTBOUND_SET_ENTITY_MOTION,
            GamePacketTypes.CLIENTBOUND_UPDATE_ATTRIBUTES, GamePacketTypes.CLIENTBOUND_UPDATE_MOB_EFFECT,
            GamePacketTypes.CLIENTBOUND_REMOVE_MOB_EFFECT, GamePacketTypes.CLIENTBOUND_ENTITY_EVENT,
            GamePacketTypes.CLIENTBOUND_PROJECTILE_POWER,
            GamePacketTypes.CLIENTBOUND_MOVE_MINECART_ALONG_TRACK, GamePacketTypes.CLIENTBOUND_MOVE_VEHICLE);

    /** How long around a racer steering a vehicle its world moves are held back. */
    private static final long STEERED_MS = 1000L;

    /**
     * Packets whose first field after the id is a varint entity id; when it belongs to a racer
     * body, the world copy is dropped.
     */
    private static final Set<Integer> ABOUT_THE_RACER = ids(
            GamePacketTypes.CLIENTBOUND_SET_ENTITY_DATA, GamePacketTypes.CLIENTBOUND_DAMAGE_EVENT,
            GamePacketTypes.CLIENTBOUND_HURT_ANIMATION, GamePacketTypes.CLIENTBOUND_UPDATE_ATTRIBUTES,
            GamePacketTypes.CLIENTBOUND_UPDATE_MOB_EFFECT, GamePacketTypes.CLIENTBOUND_REMOVE_MOB_EFFECT,
            GamePacketTypes.CLIENTBOUND_SET_ENTITY_MOTION);

    /**
     * Entity events carry a plain four-byte entity id, so they are read with intAfterId instead.
     */
    private static final int ENTITY_EVENT = WorldRecording.id(GamePacketTypes.CLIENTBOUND_ENTITY_EVENT);

    /**
     * Moves that are held back for a vehicle a racer steered; each starts with a varint entity id.
     */
    private static final Set<Integer> VEHICLE_MOVES = ids(
            GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_POS, GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_POS_ROT,
            GamePacketTypes.CLIENTBOUND_MOVE_ENTITY_ROT,
            GamePacketTypes.CLIENTBOUND_ENTITY_POSITION_SYNC, GamePacketTypes.CLIENTBOUND_TELEPORT_ENTITY,
            GamePacketTypes.CLIENTBOUND_ROTATE_HEAD, GamePacketTypes.CLIENTBOUND_SET_ENTITY_MOTION);

    /** True for a world packet about a racer's own entity, or moving a vehicle a
     * racer steered close to that time: those come from the body tracks instead. */
    private boolean aboutARacer(int id, byte[] frame, long at) {
        // A vehicle move is dropped when any racer steered that entity within STEERED_MS either
        // side of the frame's time. Example: steered at 5000, so frames from 4000 to 6000 are
        // dropped and one at 6001 plays.
        if (VEHICLE_MOVES.contains(id)) {
            int vehicle = varintAfterId(frame);
            for (Racer racer : racers) {
                Long steeredAt = racer.steered.get(vehicle);
                if (steeredAt != null && at - steeredAt <= STEERED_MS && at >= steeredAt - STEERED_MS) return true;
            }
        }
        // The entity id is read according to how this packet type encodes it.
        int target;
        if (ABOUT_THE_RACER.contains(id)) {
            target = varintAfterId(frame);
        } else if (id == ENTITY_EVENT) {
            target = intAfterId(frame);
        } else {
            return false;
        }
        // Compared with every racer's ids, not just the watched one, so the other racer's entity
        // seen in the watched world is also left to its own body track.
        for (Racer racer : racers) {
            if (racer.ids.contains(target)) return true;
        }
        return false;
    }

    /** Each racer's body track up to {@code target}. */
    private void playBodies(long target) {
        // Bodies live in the shown level only.
        int shown = dimensionShown();
        // Every racer's track plays, whoever is watched.
        for (Racer racer : racers) {
            // Racers without a world have no body track.
            if (racer.world == null) continue;
            java.util.List<ReplayContainer.Record> track = racer.world.body;
            long start = racer.world.meta.startedAt();
            // Each track plays up to target measured from that recording's own start.
            while (racer.bodyCursor < track.size()
                    && track.get(racer.bodyCursor).wall() - start <= target) {
                ReplayContainer.Record record = track.get(racer.bodyCursor++);
                int id = ReplayContainer.packetId(record.frame());
                // A body frame's kind is the dimension it was recorded in; a
                // body in another dimension is removed from the shown level.
                boolean remove = id == WorldRecording.id(
                        net.minecraft.network.protocol.game.GamePacketTypes.CLIENTBOUND_REMOVE_ENTITIES);
                // bodyDimension follows every frame, even those not shown, so healBodies knows
                // which racers belong in the shown level.
                racer.bodyDimension = remove ? -1 : record.kind();
                // A frame from another dimension removes the body and is not delivered; a removal
                // frame is always delivered, whatever its kind.
                if (record.kind() != shown && !remove) {
                    removeBody(racer);
                    continue;
                }
                // fast means a jump is in progress, so body sounds and particles are skipped.
                if (fast && EFFECTS.contains(id)) continue;
                // routeBody reads bodyAt to stamp vehicles this racer steers.
                bodyAt = record.wall() - start;
                deliverBody(racer, record.frame());
            }
        }
    }

    /** Time of the body frame being delivered, from the start of its recording. */
    private long bodyAt;

    /** Vehicle id to its passengers, as last set. */
    private final Map<Integer, int[]> riders = new HashMap<>();

    /**
     * Rebuild the bodies at the current position from each one's last spawn,
     * and settle them. A body removed since its last spawn stays gone.
     */
    private void rebuildBodies() {
        // Replays each track from its last spawn up to the current wall with fast set and effects
        // skipped, so a body reappears in its current state without replaying its whole history.
        int shown = dimensionShown();
        for (Racer racer : racers) {
            // Every body is removed first, including those of racers that then get none.
            removeBody(racer);
            if (racer.world == null) continue;
            java.util.List<ReplayContainer.Record> track = racer.world.body;
            long start = racer.world.meta.startedAt();
            int end = 0;
            while (end < track.size() && track.get(end).wall() - start <= wall) end++;
            // The cursor jumps past every record up to wall, so playBodies resumes from here.
            racer.bodyCursor = end;
            int from = -1;
            // Scans backward; a removal found before any spawn means the body is gone. Example:
            // spawn at 10, removal at 40 and end 50 give from = -1, so no body.
            for (int i = end - 1; i >= 0; i--) {
                int id = ReplayContainer.packetId(track.get(i).frame());
                if (id == WorldRecording.id(
                        net.minecraft.network.protocol.game.GamePacketTypes.CLIENTBOUND_REMOVE_ENTITIES)) break;
                if (id == ADD_ENTITY) { from = i; break; }
            }
            // The dimension of that last spawn, or -1 when there is none.
            racer.bodyDimension = from < 0 ? -1 : track.get(from).kind();
            // A body whose last spawn is in another dimension is not rebuilt.
            if (from < 0 || track.get(from).kind() != shown) continue;
            // fast is saved and restored because rebuildBodies also runs inside jumps.
            boolean was = fast; fast = true;
            for (int i = from; i < end; i++) {
                int id = ReplayContainer.packetId(track.get(i).frame());
                if (EFFECTS.contains(id)) continue;
                bodyAt = track.get(i).wall() - start;
                deliverBody(racer, track.get(i).frame());
            }
            fast = was;
            // Snapping to the glide target keeps the rebuilt body from gliding in from an older
            // position.
            if (racer.body != null) settle(racer.body);
        }
    }

    /** Finish an unfinished glide: the body snaps to where it was heading. */
    private static void settle(ReplayBody body) {
        // Nothing to do unless an interpolation is running.
        var glide = body.getInterpolation();
        if (glide == null || !glide.hasActiveInterpolation()) return;
        var target = glide.target();
        var at = target.position();
        float yRot = target.yRot();
        float xRot = target.xRot();
        // The glide is cancelled before the snap so it cannot pull the body back.
        glide.cancel();
        body.snapTo(at.x, at.y, at.z, yRot, xRot);
        // Old position and rotation match the new ones, so rendering does not interpolate across
        // the snap.
        body.setOldPosAndRot();
    }

    // --- jump ---

    /** Jump to a wall-clock position; backwards rebuilds the level. */
    public void seek(long target) {
        // Clamped to 0..durationMs; ended follows the clamp, so seeking to the end freezes
        // playback and seeking back lets it resume.
        target = Math.max(0, Math.min(durationMs, target));
        this.ended = target >= durationMs;
        // Forward or to the same spot plays on as a jump; backward rebuilds. Example: at wall
        // 30000, seeking to 45000 plays 15 seconds of frames, while seeking to 20000 rebuilds.
        if (target >= wall) {
            playTo(target, true);
            afterJump(false);
            return;
        }
        // The level cannot run backward, so it is rebuilt.
        rebuildTo(target);
    }

    /** Jump to a race position in centiseconds. */
    public void seekCentis(int centis) {
        // Race centiseconds are converted through the watched recording's meta.
        seek(watched().world.meta.wallMsFor(centis));
    }

    /** Jump relative to the current position. */
    public void skip(int seconds) {
        // seconds * 1000L is computed in long; negative seconds jump back.
        seek(wall + seconds * 1000L);
    }

    /**
     * The level cannot be unwound, so a backward jump rebuilds it: restart
     * from the last world change at or before the target and replay forward
     * skipping the effects.
     */
    private void rebuildTo(long target) {
        WorldRecording world = watched().world;
        // Frames before end are the ones at or before the target.
        int end = world.indexAt(target + 1);
        // keyframe is -1 when no login or dimension change comes before end.
        int keyframe = lastWorldChange(end);
        // Read before the reset removes the bodies.
        boolean wasPov = isRidingWatched();
        rebuilding = true;
        try {
            // Chat is cleared and chatCursor restarted, so lines up to the target are passed over
            // silently by the jump.
            minecraft.gui.hud.getChat().clearMessages(false);
            chatCursor = 0;
            resetLevel();
            // With no keyframe, playback starts again from frame 0.
            cursor = Math.max(0, keyframe);
            skippingConfig = false;
            // The level resumes from the keyframe's time.
            wall = world.wall(cursor);
            // A login keyframe is applied as a respawn; loginAsRespawn stops Router.login from
            // resetting the level a second time.
            if (keyframe >= 0 && world.packetId(keyframe) == LOGIN) {
                byte[] frame = world.frame(keyframe);
                router.loginAsRespawn = true;
                deliver(frame);
                // The login has been applied, so the forward replay starts after it.
                cursor = keyframe + 1;
            }
            // Played as a jump, so effects along the way are skipped.
            playTo(target, true);
        } finally {
            rebuilding = false;
        }
        // Bodies rebuilt and the viewer placed behind the watched racer.
        afterJump(true);
        // Back into the watched body if the viewer was riding it.
        if (wasPov && watched().body != null) minecraft.setCameraEntity(watched().body);
    }

    /** The last login, or respawn into another dimension, before {@code end}. */
    private int lastWorldChange(int end) {
        // Scans from frame 0 every call. A login always counts; a respawn counts when its
        // dimension differs from the previous login or respawn, or cannot be decoded. Example:
        // login overworld at 0, respawn overworld at 50, respawn nether at 80; end 100 gives 80,
        // end 60 gives 0.
        WorldRecording world = watched().world;
        ResourceKey<Level> previous = null;
        int found = -1;
        for (int i = 0; i < end; i++) {
            int id = world.packetId(i);
            if (world.kind(i) != 0
                    || (id != LOGIN && id != RESPAWN)) continue;
            ResourceKey<Level> dimension = dimensionOf(world, i);
            if (id == LOGIN || dimension == null || !dimension.equals(previous)) found = i;
            previous = dimension;
        }
        return found;
    }

    private ResourceKey<Level> dimensionOf(WorldRecording world, int index) {
        // Null results are cached too, so an unreadable frame is decoded only once per watched
        // recording.
        if (dimensionAt.containsKey(index)) return dimensionAt.get(index);
        ResourceKey<Level> found = null;
        Packet<?> packet = decode(world.frame(index));
        if (packet instanceof ClientboundLoginPacket login) found = login.commonPlayerSpawnInfo().dimension();
        if (packet instanceof ClientboundRespawnPacket respawn) found = respawn.commonPlayerSpawnInfo().dimension();
        dimensionAt.put(index, found);
        return found;
    }

    /** Decode a play frame with the current registries, or null if it cannot be read. */
    private Packet<?> decode(byte[] frame) {
        // Decoding needs the play listener's registries, so during configuration, or for a null
        // frame, the result is null.
        if (frame == null || !(connection.getPacketListener() instanceof ClientPacketListener listener)) {
            return null;
        }
        try {
            // Bound to the listener's current registries, so registry references in the frame are
            // read against what the replay has already received.
            var protocol = GameProtocols.CLIENTBOUND_TEMPLATE
                    .bind(RegistryFriendlyByteBuf.decorator(listener.registryAccess()));
            return protocol.codec().decode(io.netty.buffer.Unpooled.wrappedBuffer(frame));
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    // --- bodies: one dimension at a time ---

    private int dimensionShown() {
        // The numbering body record kinds use: 1 for the nether type, 2 for the end type, 0 for
        // any other, and -1 with no level.
        ClientLevel level = minecraft.level;
        if (level == null) return -1;
        var type = level.dimensionTypeRegistration();
        if (type.is(net.minecraft.world.level.dimension.BuiltinDimensionTypes.NETHER)) return 1;
        if (type.is(net.minecraft.world.level.dimension.BuiltinDimensionTypes.END)) return 2;
        return 0;
    }

    private void removeBody(Racer racer) {
        // Nothing to remove without a body.
        if (racer.body == null) return;
        // A camera riding the watched body goes back to the viewer, and
        // returns to the body when it spawns again.
        if (minecraft.getCameraEntity() == racer.body) {
            // Only the watched body sets ridingAcross; the camera riding another racer's body is
            // not restored when that body spawns again.
            if (racer == watched()) this.ridingAcross = true;
            stopSpectating();
        }
        ClientLevel level = minecraft.level;
        // The body is discarded from the client level by id, then the racer forgets both the body
        // and its mining block.
        if (level != null) level.removeEntity(racer.body.getId(), Entity.RemovalReason.DISCARDED);
        racer.body = null;
        racer.mining = null;
    }

    // --- resetting a level ---

    private void resetLevel() {
        // Seating is forgotten, so bodies spawned after the reset are seated only by passenger
        // packets replayed later.
        riders.clear();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        // Bodies are dropped without removeBody because the respawn below replaces the level, and
        // each racer's screen state returns to closed.
        for (Racer racer : racers) {
            racer.body = null;
            racer.mining = null;
            racer.pointer = ReplayContainer.Pointer.CLOSED;
            racer.containerTitle = null;
            racer.book = null;
            racer.bookPick = -1;
            racer.drag = null;
            racer.rideJump = 0;
            racer.ownScreen = null;
            racer.steered.clear();
            // A holder inside a container goes back to its own inventory menu with nothing
            // carried.
            if (racer.holder != null) {
                racer.holder.containerMenu = racer.holder.inventoryMenu;
                racer.holder.inventoryMenu.setCarried(net.minecraft.world.item.ItemStack.EMPTY);
            }
        }
        // A respawn into a placeholder dimension, keeping nothing, clears the level.
        handle(new ClientboundRespawnPacket(
                new CommonPlayerSpawnInfo(
                        level.dimensionTypeRegistration(), RESET_LEVEL, 0, GameType.SPECTATOR,
                        java.util.Optional.of(GameType.SPECTATOR), false, false, java.util.Optional.empty(),
                        0, level.getSeaLevel()),
                (byte) 0));
    }

    /**
     * Runs after every seek or switch: bodies are rebuilt at the new position, screens are told
     * the container may have changed, toasts from skipped frames are cleared, and the speed is
     * applied to whatever level is now loaded.
     */
    private void afterJump(boolean rebuilt) {
        rebuildBodies();
        com.cyrilix.speedrun.client.replay.ReplayScreens.containerChanged();
        minecraft.gui.toastManager().clear();
        // After a rebuild the viewer is placed behind the watched racer again.
        if (rebuilt) placeViewerOnRacer();
        applySpeed();
    }

    /** Index of each chunk's last forget in the range. */
    private Map<Long, Integer> lastForgets(int from, int end) {
        // Later forgets overwrite earlier ones, so each chunk maps to its last forget in the
        // range.
        WorldRecording world = watched().world;
        Map<Long, Integer> out = new HashMap<>();
        for (int i = from; i < end; i++) {
            if (world.packetId(i) == FORGET_CHUNK && world.chunk(i) != Long.MIN_VALUE) {
                out.put(world.chunk(i), i);
            }
        }
        return out;
    }

    // --- switching the watched racer ---

    /** Switching needs at least two racers with a recorded world. */
    public boolean canSwitch() {
        // Racers without a recorded world cannot be watched.
        int count = 0;
        for (Racer racer : racers) {
            if (racer.world != null) count++;
        }
        return count > 1;
    }

    /** First-person on this player, or if already there: the next player. */
    public void firstPersonOrSwitch() {
        // The first press enters the watched body; pressing again while inside it, or with no
        // body, moves on to the next racer.
        ReplayBody body = watched().body;
        if (body != null && minecraft.getCameraEntity() != body) {
            minecraft.setCameraEntity(body);
            com.cyrilix.speedrun.client.Cues.confirm();
            return;
        }
        switchPlayer();
    }

    public void switchPlayer() {
        if (!canSwitch()) {
            com.cyrilix.speedrun.client.Cues.deny();
            return;
        }
        // canSwitch guarantees another racer with a world, so this loop ends on a racer other than
        // the current one.
        int next = watching;
        do {
            next = Math.floorMod(next + 1, racers.size());
        } while (racers.get(next).world == null);
        // The camera stays first-person across the switch if it was inside any racer body.
        switchTo(next, minecraft.getCameraEntity() instanceof ReplayBody);
    }

    private void switchTo(int next, boolean ride) {
        // Same reset and forward replay as rebuildTo, but on the new racer's recording at the same
        // wall value.
        long at = wall;
        this.watching = next;
        // Cached dimensions index the previous racer's frames.
        dimensionAt.clear();
        rebuilding = true;
        try {
            minecraft.gui.hud.getChat().clearMessages(false);
            chatCursor = 0;
            resetLevel();
            skippingConfig = false;
            WorldRecording world = watched().world;
            int end = world.indexAt(at + 1);
            int keyframe = lastWorldChange(end);
            cursor = Math.max(0, keyframe);
            // Without a keyframe, playback starts at 0 rather than at a frame's time.
            wall = keyframe < 0 ? 0 : world.wall(keyframe);
            if (keyframe >= 0 && world.packetId(keyframe) == LOGIN) {
                router.loginAsRespawn = true;
                deliver(world.frame(keyframe));
                cursor = keyframe + 1;
            }
            // Replays the new racer's world as a jump up to the previous position.
            playTo(at, true);
        } finally {
            rebuilding = false;
        }
        afterJump(true);
        // Back into first person on the new racer if the viewer was riding a body.
        if (ride && watched().body != null) minecraft.setCameraEntity(watched().body);
        com.cyrilix.speedrun.client.Cues.watchSwitched();
    }

    /** Put the viewer a few blocks behind the watched racer, looking their way. */
    public void placeViewerOnRacer() {
        // Needs both the viewer's player and a watched body.
        LocalPlayer camera = minecraft.player;
        ReplayBody body = watched().body;
        if (camera == null || body == null) return;
        // Leaves any spectated entity so the viewer's own player is the camera again.
        if (minecraft.getCameraEntity() != camera) stopSpectating();
        // Behind where the player is facing, never inside them.
        double yaw = Math.toRadians(body.getYRot());
        // Example: yaw 0 faces +z, so the viewer goes to z - 2.5 at the body's x, one block up,
        // pitched 15 degrees down.
        double x = body.getX() + Math.sin(yaw) * 2.5;
        double z = body.getZ() - Math.cos(yaw) * 2.5;
        camera.snapTo(x, body.getY() + 1.0, z, body.getYRot(), 15f);
        camera.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    public void teleportToRacer() {
        // A denial cue when the watched racer has no body in this level.
        if (watched().body == null) {
            com.cyrilix.speedrun.client.Cues.deny();
            return;
        }
        placeViewerOnRacer();
        com.cyrilix.speedrun.client.Cues.confirm();
    }

    /** Choosing another racer's body switches to that racer; any other
     * entity is simply watched. */
    public void spectate(Entity entity) {
        // Choosing nothing or the viewer itself does nothing.
        if (entity == null || entity == minecraft.player) return;
        for (Racer racer : racers) {
            // Choosing the watched racer's own body, or a racer without a world, just spectates
            // that entity.
            if (racer.body == entity && racer.index != watching && racer.world != null) {
                switchTo(racer.index, true);
                return;
            }
        }
        // Any other entity becomes the camera; followRacer keeps the viewer with it.
        minecraft.setCameraEntity(entity);
        com.cyrilix.speedrun.client.Cues.confirm();
    }

    private boolean isRidingWatched() {
        ReplayBody body = watched().body;
        return body != null && minecraft.getCameraEntity() == body;
    }

    @Override public boolean ridingWatched() { return isRidingWatched(); }

    @Override
    public boolean watchedHasScreenOpen() {
        Racer racer = watched();
        // Open if the recorded pointer says so, or if the holder's current menu is anything but
        // its inventory.
        if (racer.pointer.open()) return true;
        return racer.holder != null
                && racer.holder.containerMenu != racer.holder.inventoryMenu;
    }

    @Override
    public boolean ownKey(KeyEvent event) {
        // Only the replay controls key is claimed; every other key falls through.
        if (!CyrilixSpeedrunClient.REPLAY_CONTROLS.matches(event)) return false;
        minecraft.gui.setScreen(new ReplayControlsScreen());
        return true;
    }

    @Override public Payloads.Book book() { return watched().book; }
    @Override public int bookPick() { return watched().bookPick; }
    @Override public Payloads.Drag drag() { return watched().drag; }
    @Override public Payloads.OwnScreen ownScreen() { return watched().ownScreen; }

    @Override
    public net.minecraft.client.gui.screens.Screen inventoryScreen() {
        Racer racer = watched();
        // No screen until the holder exists.
        if (racer.holder == null) return null;
        // The racer's open container first, else their inventory.
        net.minecraft.world.inventory.AbstractContainerMenu open = racer.holder.containerMenu;
        if (open != null && open != racer.holder.inventoryMenu) {
            // When forMenu has no screen for this menu, the racer's inventory screen is shown
            // instead.
            net.minecraft.client.gui.screens.Screen screen = com.cyrilix.speedrun.client.replay.ReplayScreens.forMenu(
                    open, racer.holder.getInventory(),
                    racer.containerTitle == null ? net.minecraft.network.chat.Component.empty() : racer.containerTitle);
            if (screen != null) return screen;
        }
        return new com.cyrilix.speedrun.client.screen.ReplayInventoryScreen(racer.holder);
    }

    /** The racer body the camera rides, if any. */
    public static Player ridden() {
        // Without a replay the live spectating helper answers instead; the static queries below
        // share this fallback.
        ReplayPlayback playback = active;
        if (playback == null) return SpectateEyes.ridden();
        return playback.minecraft.getCameraEntity() instanceof ReplayBody body ? body : null;
    }

    /** First-person hands and items of the ridden body. */
    public static void extractHands(Player body, float partialTick,
                                    net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState state) {
        ReplayPlayback playback = active;
        // Hands come from the replay's ReplayHands while a replay runs.
        if (playback != null) playback.hands.extract(body, partialTick, state);
        else SpectateEyes.extractHands(body, partialTick, state);
    }

    /** Move the viewer a few blocks back from where it faces, and up one. */
    private void stepBehind() {
        // Same offset as placeViewerOnRacer, but from the viewer's own position and facing; route
        // uses it when a new level first places the camera.
        LocalPlayer camera = minecraft.player;
        if (camera == null) return;
        double yaw = Math.toRadians(camera.getYRot());
        camera.snapTo(camera.getX() + Math.sin(yaw) * 2.5, camera.getY() + 1.0,
                camera.getZ() - Math.cos(yaw) * 2.5, camera.getYRot(), 15f);
        camera.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /** Back into the observer's own body. */
    @Override
    public void stopSpectating() {
        // The camera returns to the viewer's own player when there is one.
        if (minecraft.player != null) minecraft.setCameraEntity(minecraft.player);
    }

    /**
     * Keeps the viewer a flying spectator. The fly speed the viewer chooses is
     * tracked as a multiple of the 0.05 base and divided by the replay speed,
     * so it stays the same in real time.
     */
    private void holdCamera() {
        // Runs every tick, before any frames play.
        LocalPlayer camera = minecraft.player;
        if (camera == null) return;
        // Spectator mode is applied again whenever the game mode differs.
        if (minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() != GameType.SPECTATOR) {
            minecraft.gameMode.setLocalMode(GameType.SPECTATOR, GameType.SPECTATOR);
        }
        // The accessor swaps in player info whose game mode is always spectator, so checks that go
        // through player info treat the viewer as one.
        if (!camera.isSpectator()) {
            ((AbstractClientPlayerAccessor) camera).cyrilix$setPlayerInfo(
                    new net.minecraft.client.multiplayer.PlayerInfo(camera.getGameProfile(), false) {
                        @Override
                        public net.minecraft.world.level.GameType getGameMode() {
                            return net.minecraft.world.level.GameType.SPECTATOR;
                        }
                    });
        }
        // Flying is forced on every tick.
        Abilities abilities = camera.getAbilities();
        abilities.flying = true;
        abilities.mayfly = true;

        // What the viewer chose, recovered from what is currently set.
        float current = abilities.getFlyingSpeed();
        // Example: 0.0125 was set at x4 and the viewer raised it to 0.0225; flySpeed grows by 0.01
        // and stays within 0.005..0.8.
        if (lastSetSpeed >= 0 && current != lastSetSpeed) {
            flySpeed = Math.max(0.005F, Math.min(0.8F, flySpeed + (current - lastSetSpeed)));
        }
        // Velocity carried over a change of rate is scaled to match it.
        ClientLevel level = minecraft.level;
        // The rate is 1 while the level is frozen or stepping, so fly speed matches real time
        // while paused.
        float rate = level != null && level.tickRateManager().runsNormally() ? speed() : 1f;
        if (rate != lastRate) {
            // Example: going from x1 to x4 scales the carried velocity by 1/4, since each tick now
            // covers a quarter of the real time.
            camera.setDeltaMovement(camera.getDeltaMovement().scale(lastRate / rate));
        }
        lastRate = rate;
        // Applied per game tick, which runs rate times faster than real time.
        lastSetSpeed = flySpeed / rate;
        abilities.setFlyingSpeed(lastSetSpeed);
    }

    public int flySpeed() {
        // Picks the nearest listed multiple and reports it only within 0.001. Example: 0.1 gives
        // 2; 0.075 ties between 1 and 2, keeps 1, but is 0.025 away, so 0.
        int best = FLY_SPEEDS[0];
        for (int s : FLY_SPEEDS) {
            if (Math.abs(flySpeed - BASE_FLY * s) < Math.abs(flySpeed - BASE_FLY * best)) best = s;
        }
        return Math.abs(flySpeed - BASE_FLY * best) < 0.001f ? best : 0;
    }

    public void setFlySpeed(int multiple) {
        // Multiples below 1 become 1; larger values are not capped here.
        flySpeed = BASE_FLY * Math.max(1, multiple);
    }

    /**
     * Starts far in the past so the first check can rebuild at once; halved so the subtraction
     * stays in range.
     */
    private int healedAt = Integer.MIN_VALUE / 2;
    /**
     * Ticks to wait between rebuilds, adjusted in healBodies.
     */
    private int healWait = 20;

    /** Rebuild the bodies when one is missing from the shown dimension. The
     * wait doubles while retries follow each other, up to 600 ticks, and
     * falls back to 20 once one stays quiet. */
    private void healBodies() {
        // Skipped while jumping or rebuilding, and until healWait ticks have passed since the last
        // rebuild.
        if (fast || rebuilding || ticks - healedAt < healWait) return;
        int shown = dimensionShown();
        for (Racer racer : racers) {
            // A racer needs healing when its latest body frame is in the shown dimension but its
            // body is missing or removed.
            if (racer.world == null || racer.bodyDimension != shown
                    || (racer.body != null && !racer.body.isRemoved())) continue;
            // Example: a retry right as the wait ends (gap 20 ≤ 21) doubles the wait to 40, then
            // 80, up to 600; a gap longer than wait + 1 resets it to 20.
            healWait = ticks - healedAt <= healWait + 1
                    ? Math.min(600, healWait * 2) : 20;
            healedAt = ticks;
            // One rebuild covers every racer, so the loop stops at the first.
            rebuildBodies();
            return;
        }
    }

    /** A mount a racer's body controls turns with the body's head and carries it in its seat. */
    private void steeredFaceTheirRider() {
        // Only mounts that are living entities whose controlling passenger is the body are turned.
        for (Racer racer : racers) {
            ReplayBody body = racer.body;
            if (body == null || !(body.getVehicle() instanceof net.minecraft.world.entity.LivingEntity mount)
                    || mount.getControllingPassenger() != body) continue;
            // The mount's facing, body and head take the rider's head yaw, then positionRider
            // seats the body after the mount moves.
            float yaw = body.getYHeadRot();
            mount.setYRot(yaw);
            mount.setYBodyRot(yaw);
            mount.setYHeadRot(yaw);
            mount.positionRider(body);
        }
    }

    /**
     * Keep the viewer's player at the entity the camera watches; sneaking, or
     * losing that entity, steps back out.
     */
    private void followRacer() {
        // Nothing to follow while the camera is the viewer itself.
        Entity camera = minecraft.getCameraEntity();
        LocalPlayer player = minecraft.player;
        if (camera == null || player == null || camera == player) return;
        // A spectated entity that is gone, or in another level, ends spectating.
        if (camera.isRemoved() || camera.level() != player.level()) {
            stopSpectating();
            return;
        }
        // Sneaking steps back out.
        if (minecraft.options.keyShift.isDown()) {
            stopSpectating();
            return;
        }
        // The viewer's player stays at the camera, so stepping out later starts from where the
        // camera was.
        player.setPos(camera.getX(), camera.getY(), camera.getZ());
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /** The watched racer's holder, for the HUD. */
    public static Player hudPlayer() {
        // The holder of the watched racer, which may still be null before syncHolders runs.
        ReplayPlayback playback = active;
        if (playback == null) return SpectateEyes.hudPlayer();
        return playback.watched().holder;
    }

    // --- holders: the recorded players, for the HUD ---
    //
    // Each racer has a holder entity that keeps their inventory and state for
    // the HUD and inventory screens, and follows their body.

    private static ReplayBody holderFor(Racer racer, ClientLevel level) {
        // Holder ids count down from just below CAMERA_ID: racer 0 gets -7000002, racer 1
        // -7000003.
        ReplayBody holder = new ReplayBody(level, racer.profile);
        holder.setId(-7000002 - racer.index);
        return holder;
    }

    private void syncHolders() {
        ClientLevel level = minecraft.level;
        for (Racer racer : racers) {
            // A holder is created as soon as a level exists.
            if (racer.holder == null && level != null) racer.holder = holderFor(racer, level);
            if (racer.holder == null) continue;
            // A holder follows the client into each new level.
            if (racer.holder.level() != level && level != null) racer.holder.moveInto(level);
            // Copied from the body while one exists; without a body the holder keeps its last
            // state.
            if (racer.body != null) racer.holder.copyFrom(racer.body);
            // The pickup pop animation counts down here.
            Inventory inventory = racer.holder.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                net.minecraft.world.item.ItemStack stack = inventory.getItem(slot);
                // Each slot's pop time drops by one per tick until it reaches zero.
                if (stack.getPopTime() > 0) stack.setPopTime(stack.getPopTime() - 1);
            }
        }
    }

    private void miningEffects() {
        // Silent while jumping or above x4.
        if (!audible() || minecraft.level == null) return;
        for (Racer racer : racers) {
            if (racer.mining == null || racer.body == null) continue;
            // Only while the body has swung recently.
            if (ticks - racer.swungAt > 4) continue;
            BlockState state = minecraft.level.getBlockState(racer.mining);
            // A broken block ends the mining.
            if (state.isAir()) {
                racer.mining = null;
                continue;
            }
            Vec3 eye = racer.body.getEyePosition();
            // Crack particles come from the face nearest the body's eye.
            net.minecraft.core.Direction face = net.minecraft.core.Direction.getApproximateNearest(
                    eye.subtract(Vec3.atCenterOf(racer.mining)));
            minecraft.level.addBreakingBlockEffects(racer.mining, face, false);
            // The hit sound plays on every fourth mining tick starting with the first, at (volume
            // + 1) / 8 and half pitch; example: volume 1 gives 0.25.
            if (racer.miningTicks % 4 == 0) {
                SoundType sound = state.getSoundType();
                minecraft.level.playLocalSound(racer.mining, sound.getHitSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1) / 8, sound.getPitch() * 0.5f, false);
            }
            racer.miningTicks++;
        }
    }

    // --- speed and pause ---

    public void togglePause() {
        // At the end, toggling restarts from the beginning and plays.
        if (ended) {
            seek(0);
            ended = false;
            paused = false;
            return;
        }
        paused = !paused;
    }

    public boolean isPaused() {
        // The end counts as paused for the controls.
        return paused || ended;
    }

    public int speed() {
        return SPEEDS[speedIndex];
    }

    public void cycleSpeed(int by) {
        // Example: from x16 with by 1, (4 + 1) mod 5 = 0 gives x1; by -1 from x1 gives x16.
        speedIndex = Math.floorMod(speedIndex + by, SPEEDS.length);
        applySpeed();
    }

    private void applySpeed() {
        ClientLevel level = minecraft.level;
        // Example: x4 sets 80 ticks per second.
        if (level != null) level.tickRateManager().setTickRate(20f * speed());
    }

    /** How long one game tick lasts in real milliseconds. */
    public static float tickMillis() {
        ReplayPlayback playback = active;
        // Example: x4 gives 12.5 ms; with no replay it is the normal 50.
        return playback == null ? TICK_MS : (float) TICK_MS / playback.speed();
    }

    /** Audible at up to x4, and never while jumping. */
    public static boolean audible() {
        ReplayPlayback playback = active;
        // True with no replay; during one, false while jumping or above x4.
        return playback == null || (!playback.fast && playback.speed() <= 4);
    }

    /** While rebuilding, or once settled, level loading screens are hidden. */
    public static boolean hidesLoading() {
        // Consulted by the loading screen hook; never true without a replay.
        return active != null && (active.rebuilding || active.settled);
    }

    // --- state for the HUD ---

    public LoadedReplay replay() { return replay; }
    /**
     * Never below 0, even before the first playTo.
     */
    public long wall() { return Math.max(0, wall); }
    public long durationMs() { return durationMs; }
    /**
     * Race time of the current position on the watched recording's clock.
     */
    public int raceCentis() { return watched().world.meta.raceCentis(wall()); }
    public int raceCentisAt(long wall) { return watched().world.meta.raceCentis(wall); }
    public String watchedName() { return watched().name(); }

    /**
     * The first racer other than the watched one that has a world; empty when there is none.
     */
    public String otherName() {
        for (Racer racer : racers) if (racer.index != watching && racer.world != null) return racer.name();
        return "";
    }

    /** True while the watched racer has no body in the shown level. */
    public boolean away() { return watched().body == null && wall > 0 && !ended; }

    /**
     * The watched racer's trace, which switches with the watched racer.
     */
    public ReplayTrace trace() { return watched().view.trace(); }

    /** The body a holder stands for, or the holder itself. */
    public static LivingEntity dollFor(Player holder) {
        ReplayPlayback playback = active;
        // The holder's body when it has one, else the holder itself.
        if (playback == null) return SpectateEyes.dollFor(holder);
        for (Racer r : playback.racers) if (r.holder == holder && r.body != null) return r.body;
        return holder;
    }

    /** The racer a menu belongs to. */
    public static Player menuOwner(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        ReplayPlayback playback = active;
        if (playback == null) return SpectateEyes.menuOwner(menu);
        // Null menus and menus that belong to no holder have no owner.
        if (menu == null) return null;
        for (Racer r : playback.racers) {
            if (r.holder != null && (r.holder.inventoryMenu == menu || r.holder.containerMenu == menu)) {
                return r.holder;
            }
        }
        return null;
    }

    /** The watched racer's pointer, if it is over their open container {@code menu}. */
    public static com.cyrilix.speedrun.replay.ReplayContainer.Pointer pointerOver(
            net.minecraft.world.inventory.AbstractContainerMenu menu) {
        ReplayPlayback playback = active;
        if (playback == null) return SpectateEyes.pointerOver(menu);
        if (menu == null) return null;
        Racer racer = playback.watched();
        // Only the watched racer's pointer, and only over the menu their holder has open.
        return racer.holder != null && racer.pointer.open()
                && racer.holder.containerMenu == menu ? racer.pointer : null;
    }

    /** The watched pointer to mirror, while it is open. */
    public static com.cyrilix.speedrun.replay.ReplayContainer.Pointer mirrorPointer() {
        // Null when the pointer is closed or missing.
        ReplayPlayback playback = active;
        com.cyrilix.speedrun.replay.ReplayContainer.Pointer pointer =
                playback != null ? playback.watched().pointer : SpectateEyes.pointer();
        return pointer != null && pointer.open() ? pointer : null;
    }

    public static net.minecraft.world.entity.PlayerRideableJumping watchedJumpable() {
        // Only a ridden body whose vehicle can jump qualifies.
        net.minecraft.world.entity.player.Player body = ridden();
        if (body == null) return null;
        return body.getVehicle() instanceof net.minecraft.world.entity.PlayerRideableJumping jumpable
                ? jumpable : null;
    }

    public static float watchedJumpCharge() {
        ReplayPlayback playback = active;
        int percent = playback != null ? playback.watched().rideJump : SpectateEyes.rideJump();
        // Percent is clamped to 0..100 then scaled; example: 150 gives 1.0.
        return Math.max(0, Math.min(100, percent)) / 100f;
    }

    /** True for a holder's inventory or open menu. */
    public static boolean isReplayMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        ReplayPlayback playback = active;
        // With a replay, true for any holder's inventory or open menu.
        if (playback == null) return SpectateEyes.isMenu(menu);
        if (menu == null) return false;
        for (Racer r : playback.racers) {
            if (r.holder != null && (r.holder.inventoryMenu == menu || r.holder.containerMenu == menu)) return true;
        }
        return false;
    }

    // --- internals ---

    private Racer watched() {
        // watching always points at a racer with a world, since open, switchPlayer and spectate
        // only choose those.
        return racers.get(watching);
    }

    /** Close the recordings and go back to the screen the replay was opened from. */
    public void leave() {
        // Cleared first, so static queries stop acting for this playback while it disconnects.
        active = null;
        Screen back = returnTo;
        try {
            for (Racer racer : racers) {
                if (racer.world != null) racer.world.close();
            }
            // The client returns to the screen the replay was opened from.
            minecraft.disconnect(back, false);
        } finally {
            // The channel closes even if closing a world or disconnecting throws.
            closeQuietly();
        }
    }

    /** Drop the active replay without touching the client's connection. */
    public static void forget() {
        // Nothing to do without a replay.
        ReplayPlayback playback = active;
        if (playback == null) return;
        active = null;
        for (Racer racer : playback.racers) {
            if (racer.world != null) racer.world.close();
        }
        playback.closeQuietly();
    }

    private void closeQuietly() {
        // Closing the channel may fail; the failure is ignored.
        try {
            if (channel != null) channel.close();
        } catch (RuntimeException ignored) { }
    }

    private void deliver(byte[] frame) {
        // Empty frames, and anything before connect, are ignored.
        if (frame == null || frame.length == 0 || channel == null) return;
        // The write runs synchronously through the decoders and the router.
        channel.writeInbound(Unpooled.wrappedBuffer(frame));
        // Drains tasks the embedded channel queued during the write before the next frame is sent.
        channel.runPendingTasks();
    }

    private void deliverBody(Racer racer, byte[] frame) {
        // deliveringBody marks the frame's owner only during the synchronous write, and returns to
        // -1 even if it fails.
        deliveringBody = racer.index;
        try {
            deliver(frame);
        } finally {
            deliveringBody = -1;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handle(Packet<?> packet) {
        // Applies a packet straight to the current listener, skipping the allowlist; used for
        // packets built or rewritten here.
        PacketListener listener = connection.getPacketListener();
        if (listener == null) return;
        try {
            ((Packet) packet).handle(listener);
        } catch (RuntimeException error) {
            // A packet that fails to apply is logged at debug level and skipped.
            CyrilixSpeedrun.LOGGER.debug("Could not apply replay packet: {}", packet.type(), error);
        }
    }

    /**
     * Sees every decoded inbound packet and decides where it goes; it never passes messages down
     * the pipeline and applies them itself through handle.
     */
    private final class Router extends ChannelInboundHandlerAdapter {
        /**
         * Set just before a rebuild delivers a login keyframe, and cleared after one login uses
         * it.
         */
        boolean loginAsRespawn;
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                // Bundles are opened so that each sub-packet is routed on its own.
                if (msg instanceof ClientboundBundlePacket bundle) {
                    for (Packet<? super ClientGamePacketListener> packet : bundle.subPackets()) route(packet);
                } else if (msg instanceof Packet<?> packet) {
                    route(packet);
                }
            } catch (RuntimeException error) {
                CyrilixSpeedrun.LOGGER.debug("Replay packet skipped", error);
            } finally {
                // Released whether or not routing threw, since no later handler receives the
                // message.
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // A frame that fails to decode is logged and lost; playback continues with the next.
            CyrilixSpeedrun.LOGGER.debug("Could not decode replay frame", cause);
        }

        private void route(Packet<?> packet) {
            // Refused packets stop here.
            if (!allowed(packet)) {
                return;
            }
            if (packet instanceof ClientboundSetPassengersPacket seats) {
                // Passenger lists are kept for every vehicle, so a body spawned later can be
                // seated; clone gives the map its own array.
                riders.put(seats.getVehicle(), seats.getPassengers().clone());
            }

            if (packet instanceof ClientboundSystemChatPacket chat) {
                // Players' typed lines are hidden from outsiders; every line
                // loses its click, hover and insertion.
                if (replay.match().outsider && typed(chat.content())) return;
                // System chat is handled before the body check, so it applies whichever track it
                // came from.
                handle(new ClientboundSystemChatPacket(harmless(chat.content()), chat.overlay()));
                return;
            }
            // Everything else from a body frame goes to routeBody and never to the viewer.
            int body = deliveringBody;
            if (body >= 0) {
                routeBody(racers.get(body), packet);
                return;
            }
            // Logins are rewritten so the viewer stays a spectator.
            if (packet instanceof ClientboundLoginPacket login) {
                login(login);
                return;
            }
            if (packet instanceof ClientboundRespawnPacket respawn) {
                // Noted before the respawn, which drops the bodies.
                noteRiding();
                // Game mode rewritten to spectator, with the data to keep passed through.
                handle(new ClientboundRespawnPacket(
                        asSpectator(respawn.commonPlayerSpawnInfo()), respawn.dataToKeep()));
                afterNewLevel();
                return;
            }
            if (packet instanceof ClientboundPlayerPositionPacket) {
                // Only the first position after a new level places the camera.
                if (placeCamera) {
                    placeCamera = false;
                    handle(packet);
                    // During a rebuild, placeViewerOnRacer places the camera afterwards, so the
                    // step back is skipped.
                    if (!rebuilding) stepBehind();
                }
                return;
            }
            if (packet instanceof ClientboundGameEventPacket event) {
                var type = event.getEvent();
                // These events would act on the viewer's own game mode, screens or respawn, so
                // they are dropped; other game events apply.
                if (type == ClientboundGameEventPacket.CHANGE_GAME_MODE
                        || type == ClientboundGameEventPacket.WIN_GAME
                        || type == ClientboundGameEventPacket.DEMO_EVENT
                        || type == ClientboundGameEventPacket.NO_RESPAWN_BLOCK_AVAILABLE
                        || type == ClientboundGameEventPacket.IMMEDIATE_RESPAWN) {
                    return;
                }
                handle(packet);
                return;
            }
            if (packet instanceof ClientboundExplodePacket explode) {
                // The explosion without its knockback on the viewer.
                handle(new ClientboundExplodePacket(
                        explode.center(), explode.radius(), explode.blockCount(),
                        java.util.Optional.empty(), explode.explosionParticle(),
                        explode.explosionSound(), explode.blockParticles(), explode.playSound()));
                return;
            }
            if (packet instanceof ClientboundBlockDestructionPacket cracks) {
                // Noted before applying, so miningEffects can follow the crack.
                noteMining(cracks);
                handle(packet);
                return;
            }
            // Player-state packets go to the holder and not to the viewer.
            if (ofTheRacer(packet)) return;

            // Everything else is applied to the viewer's level.
            handle(packet);
        }

        private void login(ClientboundLoginPacket login) {
            // Game mode rewritten to spectator for both the join and later respawns.
            CommonPlayerSpawnInfo spawn = asSpectator(login.commonPlayerSpawnInfo());
            // The first login is the real join, applied under CAMERA_ID so the viewer never takes
            // a racer's entity id.
            if (!joined) {
                joined = true;
                // The viewer joins as a spectator of its own id.
                handle(new ClientboundLoginPacket(
                        CAMERA_ID, login.hardcore(), login.levels(), login.maxPlayers(),
                        login.chunkRadius(), login.simulationDistance(), login.reducedDebugInfo(),
                        false, login.doLimitedCrafting(), spawn, false, false));
                afterNewLevel();
                return;
            }
            // Later logins become respawns, since the connection is already in play.
            noteRiding();
            // A login inside a recording clears the level first, unless a rebuild already did.
            if (!loginAsRespawn) resetLevel();
            loginAsRespawn = false;
            handle(new ClientboundRespawnPacket(spawn, (byte) 0));
            afterNewLevel();
        }

        private void noteRiding() {
            // Only counts outside rebuilds, since rebuildTo and switchTo restore the camera
            // themselves.
            ridingAcross = !rebuilding && isRidingWatched();
        }

        private void afterNewLevel() {
            // The next position packet places the camera.
            placeCamera = true;
            ClientLevel level = minecraft.level;
            // The tick rate is applied to the new level.
            if (level != null) level.tickRateManager().setTickRate(20f * speed());
            for (Racer racer : racers) {
                // Body references drop because the new level has none of the old entities.
                racer.body = null;
                racer.mining = null;
                if (racer.holder != null && level != null) racer.holder.moveInto(level);
            }
            // During a jump or rebuild, afterJump rebuilds the bodies once at the end; otherwise
            // they are rebuilt now.
            if (!fast && !rebuilding) {
                rebuildBodies();
            }
        }

        /** Player state packets go to the watched racer's holder instead of the viewer. */
        private boolean ofTheRacer(Packet<?> packet) {
            // Player state always goes to the watched racer's holder.
            Racer racer = watched();
            // Ghost recipes are shown only when not jumping, and never applied to the viewer.
            if (packet instanceof ClientboundPlaceGhostRecipePacket ghost) {
                if (!fast) CraftingBook.ghost(minecraft, ghost);
                return true;
            }
            // Not player state: route goes on to the viewer.
            if (!HolderPackets.isPlayerState(packet)) {
                return false;
            }
            ReplayBody holder = racer.holder;
            // A holder is created on demand if state arrives before syncHolders has made one.
            if (holder == null) {
                ClientLevel level = minecraft.level;
                if (level == null) return true;
                racer.holder = holder = holderFor(racer, level);
            }
            // The result decides: false lets route apply the packet to the viewer instead.
            return HolderPackets.apply(holder, packet, title -> racer.containerTitle = title);
        }

        private void routeBody(Racer racer, Packet<?> packet) {
            // A spawn replaces the racer's body with a new one built from the packet.
            if (packet instanceof ClientboundAddEntityPacket add) {
                ClientLevel level = minecraft.level;
                if (level == null) return;
                // Any previous body is removed first, so a racer has at most one.
                removeBody(racer);
                ReplayBody body = new ReplayBody(level, racer.profile);
                body.recreateFromPacket(add);
                ((AbstractClientPlayerAccessor) body).cyrilix$setPlayerInfo(
                        new net.minecraft.client.multiplayer.PlayerInfo(racer.profile, false));
                // Added to the client level so it renders and ticks.
                level.addEntity(body);
                racer.body = body;
                // New ids join the filter list for world packets.
                racer.ids.add(add.getId());
                // A body spawned as a passenger is seated on its vehicle.
                for (java.util.Map.Entry<Integer, int[]> seat : riders.entrySet()) {
                    for (int rider : seat.getValue()) {
                        if (rider == add.getId()) {
                            net.minecraft.world.entity.Entity mount = level.getEntity(seat.getKey());
                            if (mount != null && body.getVehicle() != mount) {
                                body.startRiding(mount, true, false);
                            }
                        }
                    }
                }
                // Back into the watched body if the camera was riding it when it left.
                if (ridingAcross && racer == watched()) {
                    ridingAcross = false;
                    minecraft.setCameraEntity(body);
                }
                return;
            }
            // A removal only takes away the body.
            if (packet instanceof ClientboundRemoveEntitiesPacket) {
                removeBody(racer);
                return;
            }
            // Other packets need a body; without one they are dropped.
            if (racer.body == null) return;
            ReplayBody body = racer.body;

            // A position sync of another entity in the body track is a
            // vehicle the racer steers: its world moves are held back.
            if (packet instanceof ClientboundEntityPositionSyncPacket sync
                    && !racer.ids.contains(sync.id())) {
                // Stamped with the body frame's time, which aboutARacer compares with world
                // frames.
                racer.steered.put(sync.id(), bodyAt);
            }
            if (packet instanceof ClientboundSwingAnimationPacket) {
                // Tick of the swing, for miningEffects.
                racer.swungAt = ticks;
            }
            // A pose value in the entity data marks the body before the data is applied.
            if (packet instanceof ClientboundSetEntityDataPacket data) {
                int pose = ReplayBody.poseDataId();
                for (net.minecraft.network.syncher.SynchedEntityData.DataValue<?> value : data.packedItems()) {
                    if (value.id() == pose) {
                        body.posedByRecording();
                    }
                }
            }
            // Position before applying, for the snap check below.
            Vec3 before = body.position();
            handle(packet);
            // A death animation only plays while the body is dying.
            if (body.deathTime > 0 && !body.isDeadOrDying()) {
                body.deathTime = 0;
            }
            // A sync more than 16 blocks away snaps instead of gliding.
            if (packet instanceof ClientboundEntityPositionSyncPacket sync
                    && sync.position().endPosition().distanceToSqr(before) > 256.0) {
                settle(body);
            }
        }

        private void noteMining(ClientboundBlockDestructionPacket cracks) {
            // Only cracks made by a racer's body are tracked.
            for (Racer racer : racers) {
                if (racer.body == null || racer.body.getId() != cracks.getId()) continue;
                int progress = cracks.getProgress();
                // Progress 0..9 is an active crack and anything else ends it; a new position
                // restarts miningTicks, so the sound plays on the first tick there.
                if (progress < 0 || progress > 9) {
                    racer.mining = null;
                } else {
                    if (!cracks.getPos().equals(racer.mining)) racer.miningTicks = 0;
                    racer.mining = cracks.getPos();
                }
            }
        }
    }

    /**
     * Copies every spawn field except the two game modes, which become spectator.
     */
    private static CommonPlayerSpawnInfo asSpectator(CommonPlayerSpawnInfo info) {
        return new CommonPlayerSpawnInfo(
                info.dimensionType(), info.dimension(), info.seed(),
                GameType.SPECTATOR, java.util.Optional.of(GameType.SPECTATOR),
                info.isDebug(), info.isFlat(), info.lastDeathLocation(),
                info.portalCooldown(), info.seaLevel());
    }

    private static GameProfile profileOf(LoadedReplay.View view, WorldRecording world) {
        // A racer with no valid uuid gets one derived from their name, the same for the same name.
        UUID uuid = uuidOf(view.uuid());
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(view.name().getBytes(StandardCharsets.UTF_8));
        }
        // The recorded skin becomes a textures property; an empty signature is passed as null.
        if (world != null && !world.meta.skinValue().isEmpty()) {
            com.google.common.collect.LinkedHashMultimap<String, com.mojang.authlib.properties.Property> properties =
                    com.google.common.collect.LinkedHashMultimap.create();
            properties.put("textures", new com.mojang.authlib.properties.Property("textures",
                    world.meta.skinValue(),
                    world.meta.skinSignature().isEmpty() ? null : world.meta.skinSignature()));
            return new GameProfile(uuid, view.name(), new com.mojang.authlib.properties.PropertyMap(properties));
        }
        return new GameProfile(uuid, view.name());
    }

    private static UUID uuidOf(String hex) {
        // Only the 32-character form without dashes is accepted; dashes go in as 8-4-4-4-12 and
        // UUID.fromString checks the rest.
        if (hex == null || hex.length() != 32) return null;
        try {
            return UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-"
                    + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * The varint right after the packet id: the entity id for the entity
     * packets that start with one. Integer.MIN_VALUE when the frame is too short.
     */
    static int varintAfterId(byte[] frame) {
        try {
            // at carries the read position between calls; the first read skips the packet id.
            int[] at = {0};
            ReplayContainer.readVarint(frame, at);
            return ReplayContainer.readVarint(frame, at);
        } catch (IndexOutOfBoundsException tooShort) {
            return Integer.MIN_VALUE;
        }
    }

    /** The big-endian int right after the packet id, as EntityEvent carries its entity id. */
    static int intAfterId(byte[] frame) {
        try {
            int[] at = {0};
            ReplayContainer.readVarint(frame, at);
            // Position just after the packet id.
            int i = at[0];
            // Four bytes read big-endian; a frame that ends before them gives MIN_VALUE.
            return (frame[i] & 0xff) << 24 | (frame[i + 1] & 0xff) << 16
                    | (frame[i + 2] & 0xff) << 8 | (frame[i + 3] & 0xff);
        } catch (IndexOutOfBoundsException tooShort) {
            return Integer.MIN_VALUE;
        }
    }
}
