// Stand-in for Minecraft's net.minecraft.network.Connection: the channel handler that decodes frames with the inbound
// protocol and hands each packet to the current listener.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * Only the receiving side: no sending, disconnect or tick handling. A packet goes to the listener
 * with no check that the channel is open or that the listener accepts it.
 */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private volatile ProtocolInfo<?> inbound;
    private volatile ProtocolInfo<?> outbound;
    private volatile PacketListener listener;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    // "decoder" turns inbound frames into packets with the protocol the pipeline's connection has set; "encoder" passes writes on.
    public static void configureInMemoryPipeline(ChannelPipeline pipeline, PacketFlow flow) {
        pipeline.addLast("decoder", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                if (!(msg instanceof ByteBuf buf) || !(ctx.pipeline().get("packet_handler") instanceof Connection c) || c.inbound == null) {
                    ctx.fireChannelRead(msg);
                    return;
                }
                try {
                    ctx.fireChannelRead(c.inbound.codec().decode(buf));
                } finally {
                    buf.release();
                }
            }
        });
        pipeline.addLast("encoder", new ChannelOutboundHandlerAdapter());
    }

    public void configurePacketHandler(ChannelPipeline pipeline) {
        pipeline.addLast("packet_handler", this);
    }

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {
        this.inbound = protocol;
        this.listener = listener;
    }

    public void setupOutboundProtocol(ProtocolInfo<?> protocol) {
        this.outbound = protocol;
    }

    public PacketListener getPacketListener() {
        return listener;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof Packet packet && listener != null) packet.handle(listener);
    }
}
