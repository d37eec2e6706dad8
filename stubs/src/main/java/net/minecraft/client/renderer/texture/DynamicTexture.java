// Stand-in for Minecraft's DynamicTexture: a texture over an in-memory image; upload copies the image's pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private int[] uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.pixels = image;
        upload();
    }

    public void upload() {
        uploaded = pixels.getPixels();
    }

    public NativeImage getPixels() { return pixels; }

    // The pixels as last uploaded (ARGB, row by row), i.e. what a draw of this texture shows.
    public int uploadedPixel(int x, int y) { return uploaded[y * pixels.getWidth() + x]; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        uploaded = null;
    }

    @Override
    public String toString() { return "DynamicTexture[" + label.get() + "]"; }
}
