// Stand-in for Minecraft's GameProtocols: the clientbound play packet table (common kinds, then play ones) and the wire
// codecs of the packets a replay routes, in the stand-in's own encoding. Packets about an entity lead with its id as a
// varint, as the mod's replay code reads raw frames. Item stacks travel as count and item id (no components), text as
// its words or translation key and arguments (no style).
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.SimpleUnboundProtocol;
import net.minecraft.network.protocol.common.CommonPacketTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public final class GameProtocols {
    private static final StreamCodec<ByteBuf, Integer> INT = ByteBufCodecs.VAR_INT;
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.STRING_UTF8;
    private static final Map<PacketType<?>, StreamCodec<ByteBuf, ?>> CODECS = new HashMap<>();

    static {
        add(GamePacketTypes.CLIENTBOUND_LOGIN, (b, p) -> {
            INT.encode(b, p.playerId());
            b.writeBoolean(p.hardcore());
            INT.encode(b, p.levels().size());
            p.levels().forEach(level -> TEXT.encode(b, level.identifier().toString()));
            INT.encode(b, p.maxPlayers());
            INT.encode(b, p.chunkRadius());
            INT.encode(b, p.simulationDistance());
            b.writeBoolean(p.reducedDebugInfo());
            b.writeBoolean(p.showDeathScreen());
            b.writeBoolean(p.doLimitedCrafting());
            spawn(b, p.commonPlayerSpawnInfo());
            b.writeBoolean(p.enforcesSecureChat());
            b.writeBoolean(p.hideTabList());
        }, b -> {
            int id = INT.decode(b);
            boolean hardcore = b.readBoolean();
            Set<ResourceKey<net.minecraft.world.level.Level>> levels = new LinkedHashSet<>();
            for (int i = INT.decode(b); i > 0; i--) levels.add(ResourceKey.create(Registries.DIMENSION, Identifier.parse(TEXT.decode(b))));
            return new ClientboundLoginPacket(id, hardcore, levels, INT.decode(b), INT.decode(b), INT.decode(b), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), spawn(b), b.readBoolean(), b.readBoolean());
        });
        add(GamePacketTypes.CLIENTBOUND_RESPAWN, (b, p) -> {
            spawn(b, p.commonPlayerSpawnInfo());
            b.writeByte(p.dataToKeep());
        }, b -> new ClientboundRespawnPacket(spawn(b), b.readByte()));
        // The game's packet also carries relative-movement flags; none are sent here, so the
        // position always reads as absolute.
        add(GamePacketTypes.CLIENTBOUND_PLAYER_POSITION, (b, p) -> {
            INT.encode(b, p.id());
            move(b, p.change());
        }, b -> new ClientboundPlayerPositionPacket(INT.decode(b), move(b)));
        add(GamePacketTypes.CLIENTBOUND_ENTITY_POSITION_SYNC, (b, p) -> {
            INT.encode(b, p.id());
            move(b, p.position());
            b.writeBoolean(p.onGround());
        }, b -> new ClientboundEntityPositionSyncPacket(INT.decode(b), move(b), b.readBoolean()));
        // Only the id, UUID, position and two angles travel here, the angles as full floats; the
        // game's packet also sends the entity type, velocity, head yaw and a data int, and packs
        // the angles into bytes.
        add(GamePacketTypes.CLIENTBOUND_ADD_ENTITY, (b, p) -> {
            INT.encode(b, p.getId());
            b.writeLong(p.getUUID().getMostSignificantBits());
            b.writeLong(p.getUUID().getLeastSignificantBits());
            vec(b, new Vec3(p.getX(), p.getY(), p.getZ()));
            b.writeFloat(p.getYRot());
            b.writeFloat(p.getXRot());
        }, b -> new ClientboundAddEntityPacket(INT.decode(b), new UUID(b.readLong(), b.readLong()), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readFloat(), b.readFloat()));
        add(GamePacketTypes.CLIENTBOUND_REMOVE_ENTITIES, (b, p) -> ints(b, p.getEntityIds().stream().mapToInt(i -> i).toArray()),
                b -> new ClientboundRemoveEntitiesPacket(java.util.Arrays.stream(ints(b)).boxed().toList()));
        add(GamePacketTypes.CLIENTBOUND_SET_PASSENGERS, (b, p) -> {
            INT.encode(b, p.getVehicle());
            ints(b, p.getPassengers());
        }, b -> new ClientboundSetPassengersPacket(INT.decode(b), ints(b)));
        add(GamePacketTypes.CLIENTBOUND_SWING_ANIMATION, (b, p) -> {
            INT.encode(b, p.id());
            b.writeByte(p.hand().ordinal());
        }, b -> new ClientboundSwingAnimationPacket(INT.decode(b), InteractionHand.values()[b.readByte()]));
        add(GamePacketTypes.CLIENTBOUND_BLOCK_DESTRUCTION, (b, p) -> {
            INT.encode(b, p.getId());
            b.writeLong(p.getPos().asLong());
            b.writeByte(p.getProgress());
        }, b -> new ClientboundBlockDestructionPacket(INT.decode(b), BlockPos.of(b.readLong()), b.readByte()));
        add(GamePacketTypes.CLIENTBOUND_SYSTEM_CHAT, (b, p) -> {
            component(b, p.content());
            b.writeBoolean(p.overlay());
        }, b -> new ClientboundSystemChatPacket(component(b), b.readBoolean()));
        add(GamePacketTypes.CLIENTBOUND_GAME_EVENT, (b, p) -> {
            b.writeByte(p.getEvent().id());
            b.writeFloat(p.getParam());
        }, b -> new ClientboundGameEventPacket(event(b.readUnsignedByte()), b.readFloat()));
        add(GamePacketTypes.CLIENTBOUND_SET_HEALTH, (b, p) -> {
            b.writeFloat(p.getHealth());
            INT.encode(b, p.getFood());
            b.writeFloat(p.getSaturation());
        }, b -> new ClientboundSetHealthPacket(b.readFloat(), INT.decode(b), b.readFloat()));
        add(GamePacketTypes.CLIENTBOUND_SET_EXPERIENCE, (b, p) -> {
            b.writeFloat(p.getExperienceProgress());
            INT.encode(b, p.getTotalExperience());
            INT.encode(b, p.getExperienceLevel());
        }, b -> new ClientboundSetExperiencePacket(b.readFloat(), INT.decode(b), INT.decode(b)));
        add(GamePacketTypes.CLIENTBOUND_SET_HELD_SLOT, (b, p) -> INT.encode(b, p.slot()), b -> new ClientboundSetHeldSlotPacket(INT.decode(b)));
        add(GamePacketTypes.CLIENTBOUND_SET_PLAYER_INVENTORY, (b, p) -> {
            INT.encode(b, p.slot());
            item(b, p.contents());
        }, b -> new ClientboundSetPlayerInventoryPacket(INT.decode(b), item(b)));
        add(GamePacketTypes.CLIENTBOUND_SET_CURSOR_ITEM, (b, p) -> item(b, p.contents()), b -> new ClientboundSetCursorItemPacket(item(b)));
        add(GamePacketTypes.CLIENTBOUND_CONTAINER_SET_SLOT, (b, p) -> {
            INT.encode(b, p.getContainerId());
            INT.encode(b, p.getStateId());
            b.writeShort(p.getSlot());
            item(b, p.getItem());
        }, b -> new ClientboundContainerSetSlotPacket(INT.decode(b), INT.decode(b), b.readShort(), item(b)));
        add(GamePacketTypes.CLIENTBOUND_CONTAINER_SET_CONTENT, (b, p) -> {
            INT.encode(b, p.containerId());
            INT.encode(b, p.stateId());
            INT.encode(b, p.items().size());
            p.items().forEach(stack -> item(b, stack));
            item(b, p.carriedItem());
        }, b -> {
            int id = INT.decode(b), state = INT.decode(b);
            List<ItemStack> items = new ArrayList<>();
            for (int i = INT.decode(b); i > 0; i--) items.add(item(b));
            return new ClientboundContainerSetContentPacket(id, state, items, item(b));
        });
        add(GamePacketTypes.CLIENTBOUND_CONTAINER_SET_DATA, (b, p) -> {
            INT.encode(b, p.getContainerId());
            b.writeShort(p.getId());
            b.writeShort(p.getValue());
        }, b -> new ClientboundContainerSetDataPacket(INT.decode(b), b.readShort(), b.readShort()));
        add(GamePacketTypes.CLIENTBOUND_CONTAINER_CLOSE, (b, p) -> INT.encode(b, p.getContainerId()),
                b -> new ClientboundContainerClosePacket(INT.decode(b)));
        add(GamePacketTypes.CLIENTBOUND_COOLDOWN, (b, p) -> {
            TEXT.encode(b, p.cooldownGroup().toString());
            INT.encode(b, p.duration());
        }, b -> new ClientboundCooldownPacket(Identifier.parse(TEXT.decode(b)), INT.decode(b)));
        add(GamePacketTypes.CLIENTBOUND_MOUNT_SCREEN_OPEN, (b, p) -> {
            INT.encode(b, p.getContainerId());
            INT.encode(b, p.getInventoryColumns());
            b.writeInt(p.getEntityId());
        }, b -> new ClientboundMountScreenOpenPacket(INT.decode(b), INT.decode(b), b.readInt()));
    }

    /**
     * Every common and play type is listed, yet only the types added in the static block get a
     * codec; the game's template carries a codec for each type it lists.
     */
    public static final SimpleUnboundProtocol<ClientGamePacketListener> CLIENTBOUND_TEMPLATE = new SimpleUnboundProtocol<>(
            Stream.concat(CommonPacketTypes.CLIENTBOUND.stream(), GamePacketTypes.CLIENTBOUND.stream()).toList(), Map.copyOf(CODECS));

    private static <P extends Packet<?>> void add(PacketType<P> type, BiConsumer<ByteBuf, P> write, Function<ByteBuf, P> read) {
        CODECS.put(type, StreamCodec.of(write, read));
    }

    /** The named event of an id (listeners compare events by identity), else a new one. */
    private static ClientboundGameEventPacket.Type event(int id) {
        return Stream.of(ClientboundGameEventPacket.NO_RESPAWN_BLOCK_AVAILABLE, ClientboundGameEventPacket.WIN_GAME,
                ClientboundGameEventPacket.DEMO_EVENT, ClientboundGameEventPacket.CHANGE_GAME_MODE, ClientboundGameEventPacket.IMMEDIATE_RESPAWN)
                .filter(type -> type.id() == id).findFirst().orElse(new ClientboundGameEventPacket.Type(id));
    }

    private static void spawn(ByteBuf b, CommonPlayerSpawnInfo s) {
        TEXT.encode(b, s.dimensionType().unwrapKey().orElseThrow().identifier().toString());
        TEXT.encode(b, s.dimension().identifier().toString());
        b.writeLong(s.seed());
        b.writeByte(s.gameType().ordinal());
        b.writeByte(s.previousGameType().map(Enum::ordinal).orElse(-1));
        b.writeBoolean(s.isDebug());
        b.writeBoolean(s.isFlat());
        b.writeBoolean(s.lastDeathLocation().isPresent());
        // Only a block position is sent for the last death; the game sends the dimension along
        // with it.
        s.lastDeathLocation().ifPresent(pos -> b.writeLong(pos.asLong()));
        INT.encode(b, s.portalCooldown());
        INT.encode(b, s.seaLevel());
    }

    private static CommonPlayerSpawnInfo spawn(ByteBuf b) {
        // The decoded holder wraps a blank DimensionType under the sent key, where the game looks
        // up the registered one.
        Holder<DimensionType> type = new Holder.Reference<>(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse(TEXT.decode(b))),
                new DimensionType());
        var dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(TEXT.decode(b)));
        long seed = b.readLong();
        GameType mode = GameType.values()[b.readByte()];
        int previous = b.readByte();
        return new CommonPlayerSpawnInfo(type, dimension, seed, mode, previous < 0 ? Optional.empty() : Optional.of(GameType.values()[previous]),
                b.readBoolean(), b.readBoolean(), b.readBoolean() ? Optional.of(BlockPos.of(b.readLong())) : Optional.empty(),
                INT.decode(b), INT.decode(b));
    }

    private static void vec(ByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 vec(ByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static void move(ByteBuf b, PositionMoveRotation m) {
        vec(b, m.endPosition());
        vec(b, m.deltaMovement());
        b.writeFloat(m.yRot());
        b.writeFloat(m.xRot());
    }

    private static PositionMoveRotation move(ByteBuf b) {
        return new PositionMoveRotation(vec(b), vec(b), b.readFloat(), b.readFloat());
    }

    private static void ints(ByteBuf b, int[] values) {
        INT.encode(b, values.length);
        for (int v : values) INT.encode(b, v);
    }

    private static int[] ints(ByteBuf b) {
        int[] out = new int[INT.decode(b)];
        for (int i = 0; i < out.length; i++) out[i] = INT.decode(b);
        return out;
    }

    private static void item(ByteBuf b, ItemStack stack) {
        INT.encode(b, stack.getCount());
        // The item goes as its registry name in text, where the game sends the item's numeric
        // network id.
        if (!stack.isEmpty()) TEXT.encode(b, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    private static ItemStack item(ByteBuf b) {
        int count = INT.decode(b);
        if (count <= 0) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(TEXT.decode(b)));
        if (item == null) throw new DecoderException("Unknown item");
        return new ItemStack(item, count);
    }

    private static void component(ByteBuf b, Component c) {
        boolean words = c.getContents() instanceof TranslatableContents;
        b.writeBoolean(words);
        if (!words) {
            // Any other contents, children included, go as one literal of the flattened text; the
            // game sends the whole component tree.
            TEXT.encode(b, c.getString());
            return;
        }
        TranslatableContents t = (TranslatableContents) c.getContents();
        TEXT.encode(b, t.getKey());
        INT.encode(b, t.getArgs().length);
        // Arguments go as plain strings, so component arguments lose their structure and decode as
        // strings; the game keeps them as components.
        for (Object arg : t.getArgs()) TEXT.encode(b, arg instanceof Component part ? part.getString() : String.valueOf(arg));
    }

    private static Component component(ByteBuf b) {
        if (!b.readBoolean()) return Component.literal(TEXT.decode(b));
        String key = TEXT.decode(b);
        Object[] args = new Object[INT.decode(b)];
        for (int i = 0; i < args.length; i++) args[i] = TEXT.decode(b);
        return Component.translatable(key, args);
    }
}
