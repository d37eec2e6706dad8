// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: one player's progress on one advancement.
package net.minecraft.advancements;

public class AdvancementProgress {
    private boolean done;

    public boolean isDone() { return done; }

    public void grant() { done = true; }
}
