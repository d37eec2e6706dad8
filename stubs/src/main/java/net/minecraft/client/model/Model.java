// Stand-in for Minecraft's Model: a part tree and how it is drawn.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Only holds parts and a render type; the real class can also draw them.
 */
public abstract class Model {
    private final ModelPart root;
    private final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public ModelPart root() { return root; }

    public RenderType renderType(Identifier texture) { return renderType.apply(texture); }

    public static class Simple extends Model {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
