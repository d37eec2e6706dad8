// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension with real block storage.
// Unset blocks follow a plain generation rule: a bedrock floor, then stone (overworld) or netherrack
// (nether, with a netherrack roof under a bedrock ceiling) up to y 63, air above; the end is empty.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final long seed;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final ChunkSource chunkSource;
    private final WeatherData weatherData = new WeatherData();
    private final LevelData.RespawnData respawnData;
    protected final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<MapId, MapItemSavedData> maps = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension, long seed, boolean clientSide) {
        this.dimension = dimension;
        this.seed = seed;
        this.clientSide = clientSide;
        chunkSource = new ChunkSource(new ChunkGenerator(new BiomeSource()), new RandomState(seed));
        // A fixed spawn at 0, 64, 0 with zero angles, not one read from saved level data.
        respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, 64, 0), 0F, 0F);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getSeed() { return seed; }
    /**
     * Always null here, even for a server level; Minecraft's server levels return their server.
     */
    public MinecraftServer getServer() { return null; }
    public ChunkSource getChunkSource() { return chunkSource; }
    public WeatherData getWeatherData() { return weatherData; }
    public LevelData.RespawnData getRespawnData() { return respawnData; }
    public int getMinY() { return dimension == OVERWORLD ? -64 : 0; }
    public int getMaxY() { return dimension == OVERWORLD ? 319 : 255; }

    /**
     * Outside the build height this gives plain air, where Minecraft gives void air.
     */
    public synchronized BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos);
        return set != null ? set : generated(pos.getY()).defaultBlockState();
    }

    /**
     * Always stores and returns true, even outside the build height. It notifies no neighbours and
     * updates no lighting, unlike Minecraft, which returns false where no block can be placed.
     */
    public synchronized boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        return true;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public Entity getEntity(int id) { return entities.get(id); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity entity) { blockEntities.put(entity.getBlockPos(), entity); }
    public MapItemSavedData getMapData(MapId id) { return maps.get(id); }
    public void setMapData(MapId id, MapItemSavedData data) { maps.put(id, data); }

    // Sounds heard only where the level is shown; a server level has no listener, so nothing plays there.
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}

    private Block generated(int y) {
        if (dimension == END || y < getMinY() || y > getMaxY()) return Blocks.AIR;
        if (y == getMinY() || dimension == NETHER && y == 127) return Blocks.BEDROCK;
        if (y < 64 || dimension == NETHER && y > 110 && y < 127) return dimension == NETHER ? Blocks.NETHERRACK : Blocks.STONE;
        return Blocks.AIR;
    }
}
