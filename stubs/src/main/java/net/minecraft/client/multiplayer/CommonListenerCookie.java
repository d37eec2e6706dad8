// Stand-in for Minecraft's CommonListenerCookie: what one connection phase hands the next.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerLinks;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * chatState is typed Object here; in the real record it is the chat component's saved state.
 */
public record CommonListenerCookie(LevelLoadTracker levelLoadTracker, GameProfile localGameProfile, WorldSessionTelemetryManager telemetryManager,
                                   RegistryAccess receivedRegistries, FeatureFlagSet enabledFeatures, String serverBrand, ServerData serverData,
                                   Screen postDisconnectScreen, Map<Identifier, byte[]> serverCookies, Object chatState,
                                   Map<String, String> customReportDetails, ServerLinks serverLinks, Map<UUID, PlayerInfo> seenPlayers,
                                   boolean seenInsecureChatWarning) {}
