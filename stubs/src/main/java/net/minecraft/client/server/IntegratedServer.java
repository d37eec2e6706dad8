// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the server a single-player world runs on
// (host.IntegratedServer is the stand-in host's one).
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    protected IntegratedServer(Path worldDir, long seed) {
        super(worldDir, seed);
    }
}
