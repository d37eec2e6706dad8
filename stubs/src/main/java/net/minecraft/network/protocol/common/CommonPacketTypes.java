// Stand-in for Minecraft's CommonPacketTypes: the clientbound kinds shared by configuration and play, in table order.
package net.minecraft.network.protocol.common;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public final class CommonPacketTypes {
    public static final PacketType<?> CLIENTBOUND_CUSTOM_PAYLOAD = common("custom_payload"), CLIENTBOUND_CUSTOM_REPORT_DETAILS = common("custom_report_details"),
            CLIENTBOUND_DISCONNECT = common("disconnect"), CLIENTBOUND_KEEP_ALIVE = common("keep_alive"), CLIENTBOUND_PING = common("ping"),
            CLIENTBOUND_RESOURCE_PACK_POP = common("resource_pack_pop"), CLIENTBOUND_RESOURCE_PACK_PUSH = common("resource_pack_push"),
            CLIENTBOUND_SERVER_LINKS = common("server_links"), CLIENTBOUND_STORE_COOKIE = common("store_cookie"), CLIENTBOUND_TRANSFER = common("transfer"),
            CLIENTBOUND_UPDATE_TAGS = common("update_tags"), CLIENTBOUND_SHOW_DIALOG = common("show_dialog"), CLIENTBOUND_CLEAR_DIALOG = common("clear_dialog");
    /**
     * Positions in this list become packet ids in the protocol tables, so they do not match
     * Minecraft's numbering, where configuration starts with a cookie request.
     */
    public static final List<PacketType<?>> CLIENTBOUND = Stream.of(CLIENTBOUND_CUSTOM_PAYLOAD, CLIENTBOUND_CUSTOM_REPORT_DETAILS, CLIENTBOUND_DISCONNECT,
            CLIENTBOUND_KEEP_ALIVE, CLIENTBOUND_PING, CLIENTBOUND_RESOURCE_PACK_POP, CLIENTBOUND_RESOURCE_PACK_PUSH, CLIENTBOUND_SERVER_LINKS,
            CLIENTBOUND_STORE_COOKIE, CLIENTBOUND_TRANSFER, CLIENTBOUND_UPDATE_TAGS, CLIENTBOUND_SHOW_DIALOG, CLIENTBOUND_CLEAR_DIALOG).toList();

    private static PacketType<?> common(String name) {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace(name));
    }
}
