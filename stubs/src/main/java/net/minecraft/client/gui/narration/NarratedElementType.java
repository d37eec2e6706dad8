// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: what a narrated line is.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE }
