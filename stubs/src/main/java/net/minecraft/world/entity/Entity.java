// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Fields change only through setters, packets and riding calls, with no physics, fluids or
 * collisions.
 */
public class Entity {
    protected static final EntityDataAccessor<Pose> DATA_POSE = new EntityDataAccessor<>(6);
    private UUID uuid;
    protected Level level;
    protected double x, y, z;
    protected float yRot, xRot;
    private int remainingFireTicks;
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private int id = NEXT_ID.incrementAndGet();
    private Vec3 deltaMovement = Vec3.ZERO;
    private RemovalReason removalReason;

    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean onGround, inWater, silent, shiftKeyDown;
    private int airSupply = 300, ticksFrozen, invulnerableTime;
    public double xo, yo, zo;
    public float yRotO, xRotO;

    public enum RemovalReason { DISCARDED }

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setLevel(Level level) { this.level = level; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public boolean isRemoved() { return removalReason != null; }
    /**
     * Only the reason is recorded; the game also dismounts riders and passengers and tells the
     * level.
     */
    public void remove(RemovalReason reason) { removalReason = reason; }
    public boolean isAlive() { return !isRemoved(); }

    // One tick: remembers where the entity was, so a frame can draw it between then and now.
    public void tick() { setOldPosAndRot(); }

    public void setOldPosAndRot() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        id = packet.getId();
        uuid = packet.getUUID();
        snapTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setOldPosAndRot();
    }

    /**
     * Always null here, for living entities too, which in the game return their own handler.
     */
    public InterpolationHandler getInterpolation() { return null; }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isInWater() { return inWater; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public int getInvulnerableTime() { return invulnerableTime; }
    public void setInvulnerableTime(int ticks) { invulnerableTime = ticks; }
    /**
     * Always 0 here, where the game takes the eye height from the entity's dimensions.
     */
    public float getEyeHeight() { return 0f; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public BlockPos getOnPos() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y - 0.2), (int) Math.floor(z)); }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getControllingPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }

    /**
     * The force and event flags are ignored and no ride check is made, unlike the game.
     */
    public boolean startRiding(Entity mount, boolean force, boolean sendEvent) {
        if (mount == this || vehicle == mount) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        mount.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    /**
     * The rider is put exactly on the mount's position, with none of the game's attachment offset.
     */
    public void positionRider(Entity passenger) { passenger.setPos(x, y, z); }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Plays through playLocalSound, where the game's Entity calls level.playSound with no
        // excluded player.
        if (!isSilent()) level.playLocalSound(x, y, z, sound, getSoundSource(), volume, pitch, false);
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
        SoundType type = state.getSoundType();
        playSound(type.getStepSound(), type.getVolume() * 0.15F, type.getPitch());
    }

    protected void waterSwimSound() {
        playSound(new SoundEvent(Identifier.withDefaultNamespace("entity.generic.swim")), 0.05F, 1F);
    }
}
