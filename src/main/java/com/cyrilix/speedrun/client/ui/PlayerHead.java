/*
 * Resolves and draws player face icons for the local player or any player given a UUID string. The
 * local skin comes from the player entity, else from a skin lookup cached per profile key. Other
 * players' skins come from a remembered lookup, else from the current server's player list, else
 * the UUID's default skin while a background thread asks the session service for the profile.
 * Fetches are limited to two at once and 40 starts a minute, failures back off per UUID, and
 * successful results are stored on the client thread.
 */
package com.cyrilix.speedrun.client.ui;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.services.ProfileResult;
import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerHead {

    private PlayerHead() {
    }

    public static void drawLocal(GuiGraphicsExtractor g, int x, int y, int size) {
        PlayerFaceExtractor.extractRenderState(g, localSkin(), x, y, size);
    }

    /**
     * The frame adds 3 pixels of padding on each side, which framedSize mirrors.
     */
    public static void drawFramed(GuiGraphicsExtractor g, int x, int y, int size, int accent) {
        int pad = 3;
        int total = size + pad * 2;
        Theme.roundedRect(g, x, y, total, total, 0xFF2B2D31);
        Theme.roundedOutline(g, x, y, total, total, Theme.withAlpha(accent, 0x99));
        drawLocal(g, x + pad, y + pad, size);
    }

    public static int framedSize(int size) {
        return size + 6;
    }

    /**
     * Falls back in order: in-world player, default skin when there is no profile, remote fetch
     * when there is no profile result but an id exists, then a lookup created for the profile.
     */
    public static PlayerSkin localSkin() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return mc.player.getSkin();
        }
        GameProfile profile = mc.getGameProfile();
        if (profile == null) {
            return DefaultPlayerSkin.getDefaultSkin();
        }
        if (mc.getProfileResult() == null && profile.id() != null) {
            return remoteSkin(profile.id(), profile.name());
        }
        String key = profile.id() == null ? profile.name() : profile.id().toString();
        // The lookup is recreated only when the profile key changes, so repeated frames reuse one
        // lookup.
        if (lookup == null || !lookupFor.equals(key)) {
            lookupFor = key == null ? "" : key;
            lookup = mc.getSkinManager().createLookup(profile, false);
        }
        PlayerSkin skin = lookup.get();
        // Until the lookup yields a skin, the profile's default skin is shown.
        return skin == null ? DefaultPlayerSkin.get(profile) : skin;
    }

    private static Supplier<PlayerSkin> lookup;

    private static String lookupFor = "";

    private static final Set<UUID> fetching = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, Long> retryAfter = new ConcurrentHashMap<>();

    /**
     * Base delay from the third failure on; it doubles with each further failure.
     */
    private static final long RETRY_MS = 30_000;

    private static final long MAX_RETRY_MS = 10 * 60_000;

    private static final Map<UUID, Integer> failures = new ConcurrentHashMap<>();

    private static final Map<UUID, Supplier<PlayerSkin>> remote = new ConcurrentHashMap<>();

    /**
     * When the remembered-lookup map reaches this size it is cleared entirely rather than trimmed.
     */
    private static final int MAX_REMEMBERED = 1024;

    private static final int MAX_IN_FLIGHT = 2;

    private static final int STARTS_PER_MINUTE = 40;

    private static long startsSince;

    private static int starts;

    /**
     * Fixed one-minute window: the counter resets once 60 seconds have passed since the window
     * opened, and the 41st start within a window is refused.
     */
    private static boolean startAllowed(long now) {
        if (now - startsSince >= 60_000) {
            startsSince = now;
            starts = 0;
        }
        if (starts >= STARTS_PER_MINUTE) {
            return false;
        }
        starts++;
        return true;
    }

    public static void draw(GuiGraphicsExtractor g, String name, String uuid, int x, int y, int size) {
        PlayerFaceExtractor.extractRenderState(g, skinOf(name, uuid), x, y, size);
    }

    public static void drawFramed(GuiGraphicsExtractor g, String name, String uuid, int x, int y, int size, int accent) {
        int pad = 3;
        int total = size + pad * 2;
        Theme.roundedRect(g, x, y, total, total, 0xFF2B2D31);
        Theme.roundedOutline(g, x, y, total, total, Theme.withAlpha(accent, 0x99));
        draw(g, name, uuid, x + pad, y + pad, size);
    }

    /**
     * An unparseable UUID gives the default skin; the current user's own UUID is routed to
     * localSkin.
     */
    public static PlayerSkin skinOf(String name, String uuid) {
        UUID id = parse(uuid);
        if (id == null) {
            return DefaultPlayerSkin.getDefaultSkin();
        }
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.getUser() == null ? null : mc.getUser().getProfileId();
        if (id.equals(me)) {
            return localSkin();
        }
        return remoteSkin(id, name);
    }

    private static PlayerSkin remoteSkin(UUID id, String name) {
        Supplier<PlayerSkin> held = remote.get(id);
        // A held lookup that still returns null falls through to the server check.
        if (held != null) {
            PlayerSkin skin = held.get();
            if (skin != null) {
                return skin;
            }
        }
        PlayerSkin served = fromServer(minecraft(), id);
        if (served != null) {
            return served;
        }
        // No new fetch is started once a lookup is held, even if it has not produced a skin yet.
        if (held == null) {
            fetch(id, name);
        }
        return DefaultPlayerSkin.get(id);
    }

    private static Minecraft minecraft() {
        return Minecraft.getInstance();
    }

    private static PlayerSkin fromServer(Minecraft mc, UUID id) {
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) {
            return null;
        }
        PlayerInfo info = connection.getPlayerInfo(id);
        if (info == null || info.getProfile() == null) {
            return null;
        }
        // The server's player entry is used only when its profile carries a textures property.
        Collection<Property> textures = info.getProfile().properties().get("textures");
        if (textures == null || textures.isEmpty()) {
            return null;
        }
        return info.getSkin();
    }

    private static void fetch(UUID id, String name) {
        long now = System.currentTimeMillis();
        Long wait = retryAfter.get(id);
        if (wait != null && now < wait) {
            return;
        }
        // These checks run before startAllowed so refused fetches do not use up the per-minute
        // budget; the add below still returns early if the id was added in between.
        if (fetching.contains(id) || fetching.size() >= MAX_IN_FLIGHT) {
            return;
        }
        if (!startAllowed(now)) {
            return;
        }
        if (!fetching.add(id)) {
            return;
        }
        Minecraft mc = minecraft();
        // Any earlier failure marks this as a retry, which is passed as fetchProfile's second
        // argument.
        boolean retrying = failures.containsKey(id);
        Thread worker = new Thread(() -> {
            GameProfile resolved = null;
            try {
                ProfileResult answer = mc.services().sessionService().fetchProfile(id, retrying);
                if (answer != null) {
                    resolved = answer.profile();
                }
            } catch (RuntimeException e) {
                CyrilixSpeedrun.LOGGER.debug("Could not load skin for {}", id, e);
            }
            if (resolved == null) {
                // Back off: 3s, 6s, then doubling from 30s up to the cap.
                int failed = failures.merge(id, 1, Integer::sum);
                // Worked delays: 3s, 6s, then 30s, 60s, 120s, 240s, 480s; the eighth failure would
                // give 960s and is capped at 600s, and later ones stay there because the shift
                // stops at 5.
                long backoff = failed == 1 ? 3_000
                        : failed == 2 ? 6_000
                        : Math.min(MAX_RETRY_MS, RETRY_MS << Math.min(failed - 3, 5));
                retryAfter.put(id, System.currentTimeMillis() + backoff);
                fetching.remove(id);
                return;
            }
            GameProfile profile = resolved;
            // The lookup is created and stored on the client thread, and the id leaves fetching
            // only after that, so no second fetch for it starts meanwhile.
            mc.execute(() -> {
                if (remote.size() >= MAX_REMEMBERED) {
                    remote.clear();
                }
                remote.put(id, mc.getSkinManager().createLookup(profile, false));
                retryAfter.remove(id);
                failures.remove(id);
                fetching.remove(id);
            });
        }, "cyrilix-skin-lookup");
        // Daemon so a stalled lookup does not keep the game process alive.
        worker.setDaemon(true);
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        worker.start();
    }

    /**
     * True for any dashed form, or 32-character undashed form, that parses.
     */
    public static boolean canDraw(String uuid) {
        return parse(uuid) != null;
    }

    /**
     * Blank input gives null; surrounding whitespace is trimmed, and a 32-character string is
     * split into 8-4-4-4-12 groups before parsing.
     */
    private static UUID parse(String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return null;
        }
        String text = uuid.trim();
        try {
            // Accept undashed 32-character UUIDs as well.
            if (text.length() == 32) {
                text = text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16) + "-"
                        + text.substring(16, 20) + "-" + text.substring(20);
            }
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
