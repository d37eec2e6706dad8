// Stand-in for Minecraft's TextureManager: textures by id, in memory; unknown ids load a PNG from the classpath.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    // The registered texture, else the PNG at assets/<namespace>/<path> on the classpath, else null.
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture held = textures.get(id);
        if (held != null) return held;
        try (InputStream in = TextureManager.class.getResourceAsStream("/assets/" + id.getNamespace() + "/" + id.getPath())) {
            if (in == null) return null;
            DynamicTexture loaded = new DynamicTexture(id::toString, NativeImage.read(in));
            AbstractTexture raced = textures.putIfAbsent(id, loaded);
            return raced == null ? loaded : raced;
        } catch (IOException e) {
            return null;
        }
    }
}
