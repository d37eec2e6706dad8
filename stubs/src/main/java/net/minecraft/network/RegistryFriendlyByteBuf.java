// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a buffer paired with the registries its codecs look ids up in.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;
import net.minecraft.core.RegistryAccess;

public record RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registries) {
        return buf -> new RegistryFriendlyByteBuf(buf, registries);
    }
}
