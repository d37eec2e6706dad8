// Stand-in for Minecraft's WorldSessionTelemetryManager: holds its sender and session facts, passed around only.
package net.minecraft.client.telemetry;

import java.time.Duration;
import java.util.UUID;

public record WorldSessionTelemetryManager(TelemetryEventSender sender, boolean newWorld, Duration worldLoadDuration,
                                           String minigameName, UUID worldSessionId) {}
