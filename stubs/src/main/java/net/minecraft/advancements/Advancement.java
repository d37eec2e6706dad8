// Stand-in for Minecraft's net.minecraft.advancements.Advancement: its parent and display, if any.
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display) {}
