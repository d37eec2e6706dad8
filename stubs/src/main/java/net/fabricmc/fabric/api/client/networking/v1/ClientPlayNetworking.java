// Stand-in for Fabric's ClientPlayNetworking: payloads go through their codecs to the integrated server and back, in one process.
package net.fabricmc.fabric.api.client.networking.v1;

import host.ClientWorlds;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player, PacketSender responseSender) {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    // True while in a world whose server has a receiver for this type.
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ClientWorlds.serverPlayer() != null && ServerPlayNetworking.canReceive(type);
    }

    public static void send(CustomPacketPayload payload) {
        var player = ClientWorlds.serverPlayer();
        if (player == null) throw new IllegalStateException("Cannot send packets when not in game!");
        ServerPlayNetworking.deliver(player, payload);
    }

    // Host side: a clientbound payload arrives (already through its codec); its receiver runs on the client thread.
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
            if (handler != null && mc.player != null) handler.receive(payload, new Context(mc, mc.player, ClientPlayNetworking::send));
        });
    }
}
