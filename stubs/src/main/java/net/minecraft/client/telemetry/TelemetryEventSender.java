// Stand-in for Minecraft's TelemetryEventSender: where telemetry goes; nothing is sent here, DISABLED is the one sender.
package net.minecraft.client.telemetry;

public interface TelemetryEventSender {
    TelemetryEventSender DISABLED = new TelemetryEventSender() {};
}
