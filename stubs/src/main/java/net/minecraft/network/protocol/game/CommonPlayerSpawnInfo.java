// Stand-in for Minecraft's CommonPlayerSpawnInfo: where and how a player (re)enters a level.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Minecraft types previousGameType as a nullable GameType and lastDeathLocation as
 * Optional<GlobalPos>.
 */
public record CommonPlayerSpawnInfo(Holder<DimensionType> dimensionType, ResourceKey<Level> dimension, long seed, GameType gameType,
                                    Optional<GameType> previousGameType, boolean isDebug, boolean isFlat,
                                    Optional<BlockPos> lastDeathLocation, int portalCooldown, int seaLevel) {}
