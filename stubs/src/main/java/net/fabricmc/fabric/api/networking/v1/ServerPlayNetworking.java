// Stand-in for Fabric's ServerPlayNetworking: payloads travel through their codecs between server and client in one process.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    // The client side's receiver of clientbound payloads; while unset they are kept on the player.
    public static volatile Consumer<CustomPacketPayload> clientSink;
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type, handler);
    }

    // Host side: whether the server has a receiver for this type (what the client's canSend asks).
    public static boolean canReceive(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        Consumer<CustomPacketPayload> sink = clientSink;
        if (sink != null) sink.accept(decoded);
        else player.received.add(decoded);
    }

    // Host side: a payload the player's client sent arrives; its receiver runs on the server thread.
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(decoded.type());
        if (handler == null) return;
        MinecraftServer server = player.getServer();
        server.execute(() -> handler.receive(decoded, new Context(server, player)));
    }
}
