// Stand-in for Minecraft's ClientLevel: the level the client shows, holding its entities, tick rate and dimension type.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");
    private final Holder<DimensionType> dimensionType;
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, long seed) {
        super(dimension, seed, true);
        this.dimensionType = dimensionType;
    }

    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }

    public TickRateManager tickRateManager() { return tickRateManager; }

    // The top of the stand-in terrain (solid below y 64).
    public int getSeaLevel() { return 63; }

    // One client tick of the entities shown (all but players stand still while the tick rate is frozen).
    public void tickEntities() {
        for (Entity entity : entities.values()) {
            if (!tickRateManager.isEntityFrozen(entity)) entity.tick();
        }
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity != null) entity.remove(reason);
    }

    // Cracking particles on a block face; the stand-in client draws no particles, so there is nothing to add.
    public void addBreakingBlockEffects(BlockPos pos, Direction face, boolean fromPlayer) {}

    // Leaves the world this level belongs to.
    public void disconnect(Component reason) {
        host.ClientWorlds.close(Minecraft.getInstance());
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(), source, volume, pitch));
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, delayed);
    }
}
