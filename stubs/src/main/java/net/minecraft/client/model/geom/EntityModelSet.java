// Stand-in for Minecraft's EntityModelSet: bakes a layer into a fresh humanoid part tree (the only layers asked for are players).
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    private static final List<String> PARTS = List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : PARTS) parts.put(name, new ModelPart(Map.of()));
        return new ModelPart(parts);
    }
}
