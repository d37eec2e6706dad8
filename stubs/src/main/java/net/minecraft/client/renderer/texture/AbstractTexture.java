// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: what the texture manager holds.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
