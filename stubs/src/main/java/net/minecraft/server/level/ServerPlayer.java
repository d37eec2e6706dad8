// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: the user's player on the server.
// Messages and clientbound payloads it is sent are kept in lists; host actions fire the Fabric events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayer extends Player {
    public final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    public final List<CustomPacketPayload> received = Collections.synchronizedList(new ArrayList<>());
    public final List<SoundEvent> sounds = Collections.synchronizedList(new ArrayList<>());
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private volatile GameType gameMode = GameType.SURVIVAL;
    private volatile RespawnConfig respawnConfig;
    private boolean deathHandled;

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    public record Message(Component text, boolean overlay) {
    }

    public ServerPlayer(ServerLevel level, String name, UUID uuid) {
        super(level, uuid, name);
        BlockPos spawn = level.getRespawnData().pos();
        x = spawn.getX() + 0.5;
        y = spawn.getY();
        z = spawn.getZ() + 0.5;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(new Message(message, overlay));
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        sounds.add(sound);
    }

    // The stack falls into the world at the player's feet.
    public void drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        level().droppedItems.add(stack);
    }

    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<?> relative, float yRot, float xRot, boolean resetCamera) {
        ServerLevel from = level();
        // The relative set and resetCamera are ignored, so the coordinates are always absolute;
        // the game offsets each axis named in that set from the current position.
        moveTo(to, x, y, z, yRot, xRot);
        if (from != to) ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, from, to);
        return true;
    }

    // Host: places the player without the events a teleport fires.
    public void moveTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        level = to;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        // sendMessage is ignored; the game tells the player their respawn point was set when asked
        // to and the point changed.
        respawnConfig = config;
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getServer(), level(), this);
    }

    @Override
    public void kill() {
        super.kill();
        checkDeath();
    }

    // Host: once health has reached 0, the death is told (chat line, AFTER_DEATH) a single time until respawn.
    public void checkDeath() {
        if (!isDeadOrDying() || deathHandled) return;
        deathHandled = true;
        sendSystemMessage(Component.literal(getName().getString() + " died"));
        // The damage source is always generic here, whatever brought health to 0.
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, new DamageSource("generic"));
    }

    // Host: back to full health for a respawn.
    public void revive() {
        setHealth(getMaxHealth());
        deathHandled = false;
    }

    // Host: the player uses the block at pos with the item in hand; the UseBlockCallback listeners decide.
    public InteractionResult useBlock(InteractionHand hand, BlockPos pos) {
        return UseBlockCallback.EVENT.invoker().interact(this, level(), hand, new BlockHitResult(pos));
    }
}
