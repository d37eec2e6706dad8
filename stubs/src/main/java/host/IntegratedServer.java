// Stand-in host: the integrated server a single-player world runs on, with its one player.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerPlayer;

public final class IntegratedServer extends net.minecraft.client.server.IntegratedServer {
    private final ServerPlayer player;

    private IntegratedServer(Path worldDir, long seed, String playerName, UUID uuid) {
        super(worldDir, seed);
        player = new ServerPlayer(overworld(), playerName, uuid);
    }

    // Opens (creating if needed) a world folder: the server starts, then the player joins.
    public static IntegratedServer open(Path worldDir, long seed, String playerName, UUID uuid) {
        return open(worldDir, seed, playerName, uuid, server -> {});
    }

    // As above; setUp applies the world's saved settings (difficulty, game mode) before the server starts.
    public static IntegratedServer open(Path worldDir, long seed, String playerName, UUID uuid, Consumer<IntegratedServer> setUp) {
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IntegratedServer server = new IntegratedServer(worldDir, seed, playerName, uuid);
        setUp.accept(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        server.getPlayerList().placeNewPlayer(server.player);
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    // The player types a command line; it runs on the server thread at the next tick.
    public void runCommand(String line) {
        execute(() -> getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
    }

    public void close() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        getPlayerList().getPlayers().clear();
    }
}
