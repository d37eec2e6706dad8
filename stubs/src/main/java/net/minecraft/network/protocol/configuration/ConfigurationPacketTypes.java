// Stand-in for Minecraft's ConfigurationPacketTypes: the clientbound configuration kinds the mod names.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public final class ConfigurationPacketTypes {
    /**
     * Wildcard-typed here; Minecraft types each by its packet class, so callers must cast.
     */
    public static final PacketType<?> CLIENTBOUND_FINISH_CONFIGURATION = config("finish_configuration"),
            CLIENTBOUND_REGISTRY_DATA = config("registry_data"), CLIENTBOUND_SELECT_KNOWN_PACKS = config("select_known_packs"),
            CLIENTBOUND_UPDATE_ENABLED_FEATURES = config("update_enabled_features");

    private static PacketType<?> config(String name) {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace(name));
    }
}
