// Stand-in for Fabric's net.fabricmc.api.ModInitializer: only what the mod calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
