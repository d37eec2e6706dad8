// Stand-in for Minecraft's ChannelAccess: hands out channels from the library; work on a channel runs at once.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Work on a handle runs at once, on the caller's thread, under the channel's lock; the game queues
 * it on the sound engine's thread.
 */
public class ChannelAccess {
    private final Library library;

    public ChannelAccess(Library library) {
        this.library = library;
    }

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        Channel channel = library.acquireChannel(pool);
        return CompletableFuture.completedFuture(channel == null ? null : new ChannelHandle(channel));
    }

    public static final class ChannelHandle {
        private final Channel channel;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Channel> work) {
            synchronized (channel) {
                work.accept(channel);
            }
        }
    }
}
