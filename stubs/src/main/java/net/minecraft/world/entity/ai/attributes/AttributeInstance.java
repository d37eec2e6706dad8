// Stand-in for Minecraft's AttributeInstance: one attribute's base value on an entity.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        baseValue = attribute.value().defaultValue();
    }

    public void setBaseValue(double value) { baseValue = value; }
    public double getValue() { return baseValue; }
}
