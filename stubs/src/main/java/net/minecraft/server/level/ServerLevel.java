// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server dimension with its day clock.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public final List<ItemStack> droppedItems = Collections.synchronizedList(new ArrayList<>());
    private final MinecraftServer server;
    /**
     * Starts at zero and is never read from saved level data, as it is in the game.
     */
    private volatile long dayTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, seed, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }
}
