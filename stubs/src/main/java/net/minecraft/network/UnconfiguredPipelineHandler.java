// Stand-in for Minecraft's net.minecraft.network.UnconfiguredPipelineHandler: only the task type the mod's pipeline sink recognises.
package net.minecraft.network;

import io.netty.channel.ChannelPipeline;
import java.util.function.Consumer;

public final class UnconfiguredPipelineHandler {
    public record OutboundConfigurationTask(Consumer<ChannelPipeline> task) {}
}
