/*
 * Mirrors what a watched racer sees onto the spectating client. Each incoming frame is gated by
 * entity id, then its pose is queued and its embedded packets are decoded with the game's own
 * clientbound codec and applied to a holder body that has a fixed negative id. Every client tick,
 * tick drives the rest in order: it moves the camera into the racer's client entity, gives the
 * camera back after silence, and replays one queued pose on that entity. It then mirrors view
 * effects, advances the holder and hands itself to ReplayScreens. Static queries answer from the
 * one shared INSTANCE, and most report something only while the camera is inside the watched body;
 * clear resets it all.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.Spectating;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.replay.ReplayContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * What a spectator sees from inside a racer.
 *
 * <p>Rebuilt from {@link Payloads.Eyes} and the separately sent screen state into a
 * {@linkplain ReplayBody holder} copy, while the racer's pose is replayed on the camera body.
 */
public final class SpectateEyes implements ReplayScreens.Watched {

    /**
     * Every static entry point goes through this one instance, so only one racer is ever watched
     * at a time.
     */
    private static final SpectateEyes INSTANCE = new SpectateEyes();

    /** The replay proxy's id — negative so nothing real collides with it. */
    private static final int HOLDER_ID = -7_000_101;

    /** How many queued poses are kept when placing; the queue holds twice as many. */
    private static final int POSES_KEPT = 2;

    /** The entity we are spectating; Integer.MIN_VALUE when there is none. */
    private int entity = Integer.MIN_VALUE;

    /**
     * Non-null from the first frame carrying flag 1 until clear; most queries return null or false
     * while it is null.
     */
    private ReplayBody holder;
    /**
     * Filled through the callback passed to HolderPackets.apply; inventoryScreen uses an empty
     * title while it is null.
     */
    private net.minecraft.network.chat.Component containerTitle;

    /** The watched player's pointer over an open container, or CLOSED. */
    private ReplayContainer.Pointer pointer = ReplayContainer.Pointer.CLOSED;

    /** The book the watched player is writing; null when none. */
    private Payloads.Book book;

    /** The watched player's last book button, -1 when none. */
    private int bookPick = -1;

    /** The watched player's slot drag. */
    private Payloads.Drag drag;

    /** The watched player's mount jump charge in percent; 0 outside a jump. */
    private int rideJump;

    /** A screen of the watched player's own. */
    private Payloads.OwnScreen ownScreen;

    /** Hand animation of the camera body between frames. */
    private final ReplayHands hands = new ReplayHands();

    /** One received pose. */
    private record Pose(double x, double y, double z, float yaw, float pitch, float head) {}

    /** Poses waiting to be shown. */
    private final java.util.ArrayDeque<Pose> poses = new java.util.ArrayDeque<>();

    /** The pose shown last; repeated while no new one arrives. */
    private Pose shown;
    /** Ticks without a new pose. */
    private int stale;
    /** Ticks the last pose is repeated before the body is left alone. */
    private static final int STALE_TICKS = 5;

    /** Ticks of silence from the source after which the camera is given back. */
    private static final int LET_GO_TICKS = 40;

    /** Set when the camera was given back; cleared when the source is heard from again. */
    private boolean letGo;
    /** Whether the camera should be moved into the watched body. */
    private boolean adopt;

    /**
     * Counts ticks that found a level; compared with heardAt to measure silence. For example,
     * heard at tick 100, the camera is given back when ticks reaches 141, since 141 - 100 = 41 >
     * 40.
     */
    private int ticks;
    /** The tick the source was last heard from. */
    private int heardAt;

    /**
     * The first five failures are logged (0 through 4 pass the check) and every later one is
     * swallowed.
     */
    private int errors;

    /** The registries the protocol was bound against. */
    private net.minecraft.core.RegistryAccess boundTo;

    /** The clientbound game protocol used to decode frames. */
    private net.minecraft.network.ProtocolInfo<?> protocol;

    /**
     * Private so INSTANCE stays the only object.
     */
    private SpectateEyes() {}

    // --- what the carrier heard and saw ------------------------------------------------------

    /** Applies a frame of what the watched player sees. */
    public static void receive(Minecraft mc, Payloads.Eyes eyes) {
        // Frames outside a session or without a loaded level are dropped before any state is
        // touched.
        if (!Spectating.isActive()) return;
        if (mc.level == null) return;

        // A failure partway through leaves whatever the frame already applied; catching it keeps
        // one bad frame from reaching the caller.
        try {
            INSTANCE.take(mc, eyes);
        } catch (RuntimeException error) {
            INSTANCE.logError("Could not apply what the player sees", error);
        }
    }

    /**
     * A frame gets through only if a holder exists and it names the current entity, or if it
     * carries flag 1, which restarts everything even for the same entity. For example, while
     * watching 42, a frame for 57 without flag 1 is ignored, and one with flag 1 switches to 57.
     */
    private void take(Minecraft mc, Payloads.Eyes eyes) {
        ClientLevel level = mc.level;
        // Flag 1 starts a new watched entity; without it a frame for another entity is ignored.
        if (eyes.has(1) || holder == null || eyes.entity() != entity) {
            if (!eyes.has(1)) return;
            beginWith(mc, level, eyes);
        }
        // Stamped before the letGo check; tickOnce measures silence from here, and adoptCamera
        // only acts within two ticks of it.
        heardAt = ticks;
        // Heard from again after letting go: take the camera back.
        if (letGo) { letGo = false; adopt = true; }

        // Flag 2: a pose.
        if (eyes.has(2)) {
            // Caps the queue at four poses by dropping the oldest, so poses arriving while ticks
            // stall cannot pile up; place trims it further to two.
            poses.add(new Pose(eyes.x(), eyes.y(), eyes.z(),
                    eyes.yaw(), eyes.pitch(), eyes.head()));
            while (poses.size() > POSES_KEPT * 2) poses.poll();
        }
        // Flag 4: a pointer update; flag 8: the pointer is open.
        if (eyes.has(4)) {
            // Flag 4 without flag 8 closes the pointer; flag 8 on its own changes nothing.
            pointer = eyes.has(8)
                    ? new ReplayContainer.Pointer(true, eyes.pointerX(), eyes.pointerY())
                    : ReplayContainer.Pointer.CLOSED;
        }

        net.minecraft.network.protocol.Packet<?> packet;
        boolean screenChanged = false;
        // Frames are handled in arrival order and unreadable ones are skipped; decoded packets of
        // any kind not listed below are discarded.
        for (byte[] bytes : eyes.frames()) {
            packet = decode(mc, bytes);
            if (packet == null) continue;

            if (packet instanceof net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket effect) {
                // Effects for other entities are ignored; the instance is rebuilt field by field
                // from the packet and forced onto the holder.
                if (effect.getEntityId() != entity) continue;
                var instance = new net.minecraft.world.effect.MobEffectInstance(
                        effect.getEffect(), effect.getEffectDurationTicks(),
                        effect.getEffectAmplifier(), effect.isEffectAmbient(),
                        effect.isEffectVisible(), effect.effectShowsIcon(), null);
                // Keeps the packet's blend choice, so an effect sent without blending appears at
                // once.
                if (!effect.shouldBlend()) instance.skipBlending();
                holder.forceAddEffect(instance, null);
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket removed) {
                if (removed.entityId() == entity) holder.removeEffectNoUpdate(removed.effect());
            } else if (HolderPackets.isPlayerState(packet)) {
                // HolderPackets decides which packets count as player state; the lambda captures a
                // container title for inventoryScreen.
                HolderPackets.apply(holder, packet, title -> containerTitle = title);
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket ghost) {
                CraftingBook.ghost(mc, ghost);
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundMapItemDataPacket
                    || packet instanceof net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket
                    || packet instanceof net.minecraft.network.protocol.game.ClientboundRecipeBookRemovePacket) {
                // Map data and recipe-book changes are not applied to the holder but handled by
                // the real connection listener; they are dropped when there is no connection.
                var connection = mc.getConnection();
                if (connection != null) recipes(packet, connection);
            }
        }
    }

    /** Hands a decoded packet to the real connection. */
    @SuppressWarnings("unchecked")
    private static void recipes(net.minecraft.network.protocol.Packet<?> packet,
                                net.minecraft.client.multiplayer.ClientPacketListener connection) {
        ((net.minecraft.network.protocol.Packet<net.minecraft.client.multiplayer.ClientPacketListener>) packet)
                .handle(connection);
    }

    /** Decode a clientbound packet from the real game's own codec, against the real registries. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private net.minecraft.network.protocol.Packet<?> decode(Minecraft mc, byte[] bytes) {
        // Returns null for null or empty bytes or when no connection exists, so take simply skips
        // the frame.
        var connection = mc.getConnection();
        if (bytes == null || bytes.length == 0 || connection == null) return null;
        try {
            // Re-bind the codec whenever the registries change.
            var registries = connection.registryAccess();
            // The bound protocol is cached and rebuilt only when the connection's registry access
            // is a different object, compared by identity.
            if (protocol == null || boundTo != registries) {
                protocol = net.minecraft.network.protocol.game.GameProtocols.CLIENTBOUND_TEMPLATE
                        .bind(net.minecraft.network.RegistryFriendlyByteBuf.decorator(registries));
                boundTo = registries;
            }
            // The raw cast lets the bound codec decode into Object; wrappedBuffer reads the array
            // in place without copying it.
            var codec = (net.minecraft.network.codec.StreamCodec) protocol.codec();
            var buffer = io.netty.buffer.Unpooled.wrappedBuffer(bytes);
            // Anything decoded that is not a packet is treated like an unreadable frame.
            return codec.decode(buffer) instanceof net.minecraft.network.protocol.Packet<?> out ? out : null;
        } catch (RuntimeException unreadable) {
            // Malformed bytes surface as runtime exceptions and become null here instead of
            // reaching receive's handler.
            return null;
        }
    }

    /** Starts over with a new watched entity. */
    private void beginWith(Minecraft mc, ClientLevel level, Payloads.Eyes eyes) {
        this.entity = eyes.entity();
        // A fresh holder per watched entity means nothing from the previous racer carries over;
        // all screen, pointer and pose state below is reset with it.
        this.holder = new ReplayBody(level, profileOf(level, eyes.entity()));
        this.holder.setId(HOLDER_ID);
        this.containerTitle = null;
        this.pointer = ReplayContainer.Pointer.CLOSED;
        this.book = null;
        this.bookPick = -1;
        this.drag = null;
        this.rideJump = 0;
        this.ownScreen = null;
        this.poses.clear();
        this.shown = null;
        this.stale = 0;
        // Take the camera only if it is not already on that entity.
        Entity camera = mc.getCameraEntity();
        // adopt is raised unless the camera already sits on that entity; adoptCamera acts on it
        // during the next ticks.
        this.adopt = camera == null || camera.getId() != eyes.entity();
    }

    /** The watched entity's profile, or one made up from the racer's name. */
    private static com.mojang.authlib.GameProfile profileOf(ClientLevel level, int id) {
        // Uses the real player's profile when the entity is loaded as a client player. Otherwise
        // it builds one with a name-based UUID from the racer's UTF-8 name, so the same name
        // always gives the same UUID, and shows an empty name as "?".
        Entity body = level.getEntity(id);
        if (body instanceof AbstractClientPlayer player) return player.getGameProfile();
        String name = Spectating.racer();
        return new com.mojang.authlib.GameProfile(
                java.util.UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                name.isEmpty() ? "?" : name);
    }

    /**
     * Per-tick entry; does nothing until a frame with flag 1 has created the holder.
     */
    public static void tick(Minecraft mc) {
        if (!Spectating.isActive()) return;
        if (INSTANCE.holder == null) return;

        try {
            INSTANCE.tickOnce(mc);
        } catch (RuntimeException error) {
            INSTANCE.logError("Spectating from inside", error);
        }
    }

    private void logError(String what, RuntimeException error) {
        if (errors++ < 5) CyrilixSpeedrun.LOGGER.warn(what, error);
    }

    private void tickOnce(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return;
        // Advanced before any comparison with heardAt, so a frame heard this tick counts as one
        // tick old inside adoptCamera.
        ticks++;

        // Runs before riddenBody so a camera taken this tick is replayed on in the same tick.
        adoptCamera(mc, level);
        AbstractClientPlayer body = riddenBody();
        // Nothing heard from the source for too long: give the camera back.
        if (body != null && ticks - heardAt > LET_GO_TICKS) {
            // Once the camera is back on the local player, riddenBody returns null; letGo makes
            // the next frame raise adopt again.
            mc.setCameraEntity(mc.player);
            letGo = true;
            body = null;
        }
        // Poses are only replayed while the camera is inside.
        if (body == null) {
            // Dropping the queue and shown makes the first pose after re-entry count as first, so
            // place snaps the old position too.
            poses.clear();
            shown = null;
        } else {
            place(body);
            hands.tick(body);
        }
        // Called even with a null body so view effects come off a body the camera has left.
        screenEffects(body);

        ReplayBody holderBody = holder;
        // Keeps the holder in the level the client currently shows.
        if (holderBody.level() != level) holderBody.moveInto(level);

        // Copy the camera body's state onto the holder.
        if (body != null) holderBody.copyFrom(body, false);
        // Cooldowns and item pop animations advance here by hand, one step per tick.
        holderBody.getCooldowns().tick();
        // Count down the pop animation of every item in the holder's inventory.
        net.minecraft.world.entity.player.Inventory inventory = holderBody.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            net.minecraft.world.item.ItemStack stack = inventory.getItem(slot);
            if (stack.getPopTime() > 0) stack.setPopTime(stack.getPopTime() - 1);
        }

        // Runs last so the screens see this tick's state.
        ReplayScreens.follow(this);
    }

    /**
     * Moves the camera into the watched body, shortly after a frame was heard and only while the
     * camera is still the player's own.
     */
    private void adoptCamera(Minecraft mc, ClientLevel level) {
        if (!adopt) return;
        // Example: heard at tick 10, adoption is tried on ticks 11 and 12 and abandoned on tick
        // 13.
        if (ticks - heardAt > 2) { adopt = false; return; }
        // Already inside, so nothing is left to do.
        if (riddenBody() != null) { adopt = false; return; }

        // Waits without clearing adopt while the camera is on something other than the local
        // player.
        if (mc.getCameraEntity() != mc.player) return;

        // Succeeds only once the entity is loaded as a client player other than the local one;
        // until then it retries within the window.
        if (level.getEntity(entity) instanceof AbstractClientPlayer player && player != mc.player) {
            mc.setCameraEntity(player);
            adopt = false;
        }
    }

    /**
     * Shows the newest queued pose on the body, repeating the last one for up to
     * {@link #STALE_TICKS} ticks when none arrived.
     */
    private void place(AbstractClientPlayer body) {
        // Only the newest two.
        while (poses.size() > POSES_KEPT) poses.poll();
        // poll takes the older of the two remaining poses, so one pose is shown per tick in order,
        // with at most one held back. Example: queue A, B, C, D drops A and B, shows C, and D
        // waits.
        Pose next = poses.poll();

        Pose pose;
        if (next == null) {
            // Repeats the last pose on ticks 1 to 5 of silence; from the sixth, the body is left
            // to its own movement.
            if (++stale > STALE_TICKS) return;
            pose = shown;                        // nothing new: repeat the last pose
        } else {
            stale = 0;
            pose = next;
        }
        if (pose == null) return;                // never heard from at all

        // On the first pose the previous position and rotation are set too, so interpolation does
        // not sweep from wherever the body was.
        boolean first = shown == null;
        shown = pose;
        // A body steering its vehicle keeps its own position.
        if (!steering(body)) {
            body.setPos(pose.x(), pose.y(), pose.z());
        }
        body.setYRot(pose.yaw());
        body.setXRot(pose.pitch());
        body.setYHeadRot(pose.head());
        if (first) {
            body.setOldPosAndRot();
            body.yHeadRotO = pose.head();
        }
    }

    /** Effects that change the whole view, mirrored from the holder onto the camera body. */
    private static final java.util.List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>>
            SCREEN_EFFECTS = java.util.List.of(
            net.minecraft.world.effect.MobEffects.BLINDNESS,
            net.minecraft.world.effect.MobEffects.DARKNESS,
            net.minecraft.world.effect.MobEffects.NAUSEA,
            net.minecraft.world.effect.MobEffects.NIGHT_VISION,
            net.minecraft.world.effect.MobEffects.CONDUIT_POWER);

    /** Duration difference in ticks still treated as the same effect. */
    private static final int EFFECT_DRIFT = 40;

    private AbstractClientPlayer effectsOn;

    /** Mirrors the view effects onto the camera body, taking them off a body no longer watched. */
    private void screenEffects(AbstractClientPlayer body) {
        // When the camera leaves a body or moves to another, the five view effects are stripped
        // from the body marked earlier.
        if (effectsOn != null && effectsOn != body) {
            for (var effect : SCREEN_EFFECTS) effectsOn.removeEffectNoUpdate(effect);
            effectsOn = null;
        }
        if (body == null) return;
        effectsOn = body;
        for (var effect : SCREEN_EFFECTS) {
            var theirs = holder.getEffect(effect);
            var shown = body.getEffect(effect);
            if (theirs == null) {
                if (shown != null) body.removeEffectNoUpdate(effect);
                continue;
            }
            // Replace only when the amplifier differs or the duration drifted too far.
            if (shown != null && shown.getAmplifier() == theirs.getAmplifier()
                    && Math.abs(shown.getDuration() - theirs.getDuration()) <= EFFECT_DRIFT) continue;
            // A copy keeps the holder and body from sharing one instance; copyBlendState carries
            // the current fade over so it does not restart.
            var copy = new net.minecraft.world.effect.MobEffectInstance(theirs);
            if (shown != null) copy.copyBlendState(shown);
            body.forceAddEffect(copy, null);
        }
    }

    /** Whether the body controls the vehicle it rides. */
    static boolean steering(net.minecraft.world.entity.Entity body) {
        net.minecraft.world.entity.Entity vehicle = body.getVehicle();
        // True only when the vehicle names this exact body as its controlling passenger.
        return vehicle != null && vehicle.getControllingPassenger() == body;
    }

    // --- asked about ------------------------------------------------------------------------

    /** The body whose camera the player is looking through, if it is ours now. */
    private AbstractClientPlayer riddenBody() {
        Minecraft mc = Minecraft.getInstance();
        // Non-null only with a holder and an active session, while the camera is on the entity
        // with the watched id, is not the local player and is a client player; every "inside"
        // query rests on this.
        if (holder == null || !Spectating.isActive()) return null;
        Entity camera = mc.getCameraEntity();
        if (camera == null || camera == mc.player) return null;
        if (camera.getId() != entity) return null;
        return camera instanceof AbstractClientPlayer player ? player : null;
    }

    /** The camera body while the camera is inside the watched one; null otherwise. */
    static Player ridden() {
        return INSTANCE.riddenBody();
    }

    /** The holder to draw the HUD from while the camera is inside; null otherwise. */
    static Player hudPlayer() {
        // The HUD reads the holder, whose state copyFrom updates each tick.
        return INSTANCE.riddenBody() == null ? null : INSTANCE.holder;
    }

    /** Fills the first-person hands from the replayed hand state. */
    static void extractHands(
            Player body,
            float partialTick,
            net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState state) {
        INSTANCE.hands.extract(body, partialTick, state);
    }

    /** The watched pointer over this menu if it is the holder's open one; null otherwise. */
    static ReplayContainer.Pointer pointerOver(AbstractContainerMenu menu) {
        SpectateEyes me = INSTANCE;
        // Null unless the camera is inside, the pointer is open and the menu is the holder's
        // current container menu.
        if (menu == null || me.riddenBody() == null || !me.pointer.open()) return null;
        return me.holder.containerMenu == menu ? me.pointer : null;
    }

    /** The watched pointer while the camera is inside; null otherwise. */
    static ReplayContainer.Pointer pointer() {
        return INSTANCE.riddenBody() == null ? null : INSTANCE.pointer;
    }

    /** Whether this menu is one of the holder's menus. */
    static boolean isMenu(AbstractContainerMenu menu) {
        // Unlike the inside queries, this holds while the camera is outside too, as long as a
        // session and a holder exist.
        ReplayBody body = INSTANCE.holder;
        return menu != null && body != null && Spectating.isActive()
                && (body.inventoryMenu == menu || body.containerMenu == menu);
    }

    /** The holder if the menu is one of its menus; null otherwise. */
    static Player menuOwner(AbstractContainerMenu menu) {
        return isMenu(menu) ? INSTANCE.holder : null;
    }

    /** The camera body in place of the holder while inside; otherwise the given player. */
    static net.minecraft.world.entity.LivingEntity dollFor(Player holder) {
        AbstractClientPlayer body = INSTANCE.riddenBody();
        // Swaps in the camera body only for the holder itself and only while inside; any other
        // player is returned unchanged.
        return body != null && holder == INSTANCE.holder ? body : holder;
    }

    // --- everything that knows a body -------------------------------------------------------

    /** Whether this entity is the body the camera is in right now. */
    public static boolean isBody(Entity entity) {
        return entity != null && entity == INSTANCE.riddenBody();
    }

    /** Whether the camera is in the watched body. */
    public static boolean inside() {
        return INSTANCE.riddenBody() != null;
    }

    /** Whether there is a holder to spectate. */
    public static boolean available() {
        return INSTANCE.holder != null && Spectating.isActive();
    }

    /** The watched state for the replay screens, or null when there is none. */
    static ReplayScreens.Watched watched() {
        // Returns the instance itself, which ReplayScreens uses through the Watched methods below.
        return INSTANCE.holder != null && Spectating.isActive() ? INSTANCE : null;
    }

    /** Forgets everything about the watched player. */
    public static void clear() {
        SpectateEyes me = INSTANCE;
        me.holder = null;
        me.entity = Integer.MIN_VALUE;
        me.containerTitle = null;
        me.pointer = ReplayContainer.Pointer.CLOSED;
        me.book = null;
        me.bookPick = -1;
        me.drag = null;
        me.rideJump = 0;
        me.ownScreen = null;
        me.poses.clear();
        me.shown = null;
        me.adopt = false;
        me.letGo = false;
        me.screenEffects(null);
        // The protocol binding is dropped too, so the next decode binds afresh.
        me.protocol = null;
        me.boundTo = null;
    }

    // --- what a player writes ---------------------------------------------------------------

    @Override
    public Payloads.Book book() {
        return book;
    }

    /** The watched player's last book button, -1 when none. */
    @Override
    public int bookPick() {
        return bookPick;
    }

    @Override
    public Payloads.Drag drag() {
        return drag;
    }

    /** The mount jump charge in percent while the camera is inside; 0 otherwise. */
    static int rideJump() {
        // Hides a stored charge while the camera is outside, without clearing it.
        return INSTANCE.riddenBody() == null ? 0 : INSTANCE.rideJump;
    }

    @Override
    public Payloads.OwnScreen ownScreen() {
        return ownScreen;
    }

    /** Stores a screen of the watched player's own. */
    public static void receive(Payloads.OwnScreen screen) {
        // Screen payloads that arrive before any frame with flag 1 are dropped; beginWith resets
        // all of them when a new entity starts.
        if (!Spectating.isActive() || INSTANCE.holder == null) return;
        INSTANCE.ownScreen = screen;
    }

    /** How far into their jump the spectated player is; 0 is not in one. */
    public static void receive(Payloads.RideJump jump) {
        if (!Spectating.isActive() || INSTANCE.holder == null) return;
        INSTANCE.rideJump = jump.percent();
    }

    public static void receive(Payloads.Drag drag) {
        if (!Spectating.isActive() || INSTANCE.holder == null) return;
        INSTANCE.drag = drag;
    }

    public static void receive(Payloads.BookPick pick) {
        if (!Spectating.isActive() || INSTANCE.holder == null) return;
        INSTANCE.bookPick = pick.button();
    }

    /** The book the watched player is writing. */
    public static void receive(Payloads.Book book) {
        if (!Spectating.isActive() || INSTANCE.holder == null) return;
        INSTANCE.book = book;
    }

    // --- what the replay screens are told ----------------------------------------------------

    @Override public boolean ridingWatched() {
        return riddenBody() != null;
    }

    @Override public boolean watchedHasScreenOpen() {
        // Counts as open when the pointer is open or the holder's container menu is anything but
        // its inventory menu.
        return holder != null
                && (pointer.open() || holder.containerMenu != holder.inventoryMenu);
    }

    /**
     * The screen for the holder's open container, or its inventory screen when none is open or
     * no screen matches.
     */
    @Override public net.minecraft.client.gui.screens.Screen inventoryScreen() {
        ReplayBody body = holder;
        if (body == null) return null;
        var menu = body.containerMenu;
        // The holder's inventory menu never gets a matched screen and always falls through to the
        // replay inventory screen.
        if (menu != null && menu != body.inventoryMenu) {
            var title = containerTitle == null ? net.minecraft.network.chat.Component.empty() : containerTitle;
            var matched = ReplayScreens.forMenu(menu, body.getInventory(), title);
            // When ReplayScreens finds no screen for the menu, the inventory screen is used
            // instead.
            if (matched != null) return matched;
        }
        return new com.cyrilix.speedrun.client.screen.ReplayInventoryScreen(body);
    }

    @Override public boolean canLeave() {
        // Whether leaving is allowed depends only on Spectating.staff.
        return Spectating.staff();
    }

    /**
     * Only marks the sneak key as held; this method sends nothing and changes no spectating state
     * itself.
     */
    @Override public void stopSpectating() {
        // Leaves by pressing sneak.
        Minecraft.getInstance().options.keyShift.setDown(true);
    }
}
