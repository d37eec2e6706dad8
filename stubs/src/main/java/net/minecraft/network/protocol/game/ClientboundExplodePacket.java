// Stand-in for Minecraft's ClientboundExplodePacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Both particle fields are Object here, whereas Minecraft types explosionParticle as
 * ParticleOptions.
 */
public record ClientboundExplodePacket(Vec3 center, float radius, int blockCount, Optional<Vec3> playerKnockback, Object explosionParticle, Holder<SoundEvent> explosionSound, Object blockParticles, boolean playSound) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundExplodePacket> type() { return GamePacketTypes.CLIENTBOUND_EXPLODE; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
