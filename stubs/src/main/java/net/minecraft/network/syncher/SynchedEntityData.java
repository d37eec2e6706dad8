// Stand-in for Minecraft's SynchedEntityData: an entity's numbered data values.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public record DataValue<T>(int id, T value) {}
}
