/*
 * Moves players into the Nether at a spawn near the scaled Overworld spawn and makes that spot
 * their respawn point. findFooting samples a grid of columns around the origin, takes each
 * column's best standing spot from bestInColumn and ranks the spots with score. If no spot
 * qualifies, it builds a small netherrack platform instead. begin does this once for every player
 * when the dimension pool is NETHER, while send and returnToNether repeat the search for one
 * player. wouldLightPortal is a separate check for obsidian near a clicked block.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelData;

public final class NetherStart {

    /**
     * Columns are scanned from y 100 down to 33. FLOOR itself is excluded by the strict
     * comparison.
     */
    private static final int SEARCH_TOP = 100;
    private static final int FLOOR = 32;
    private static final int IDEAL_Y = 68;
    private static final int SEARCH_RADIUS = 48;
    private static final int STEP = 8;
    private static final int MIN_HEADROOM = 4;
    /**
     * headroomAt inspects at most HEADROOM_CAP + 1 blocks, so headroom ranges from 0 to 9.
     */
    private static final int HEADROOM_CAP = 8;
    private static final int ROOF_CLEARANCE = 6;
    private static final int HAZARD_REACH = 2;
    private static final int NO_SCORE = Integer.MIN_VALUE;

    private NetherStart() {}

    public static void begin(MinecraftServer server, DimensionPool pool) {
        if (server == null || pool != DimensionPool.NETHER) {
            return;
        }
        ServerLevel nether = server.getLevel(Level.NETHER);
        if (nether == null) {
            CyrilixSpeedrun.LOGGER.warn("No Nether found, starting in the Overworld");
            return;
        }
        // The landing is searched once, and every online player is placed on the same spot.
        BlockPos origin = originFor(server);
        BlockPos landing = findFooting(nether, origin);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            place(player, nether, landing);
        }
    }

    public static BlockPos originFor(MinecraftServer server) {
        BlockPos overworldSpawn = server.overworld().getRespawnData().pos();
        // Integer division truncates toward zero, so an Overworld spawn at x = -15 maps to -1, not
        // -2. Y is always IDEAL_Y, whatever the spawn height.
        return new BlockPos(overworldSpawn.getX() / 8, IDEAL_Y, overworldSpawn.getZ() / 8);
    }

    public static void send(ServerPlayer player, ServerLevel nether, BlockPos origin) {
        place(player, nether, findFooting(nether, origin));
    }

    private static void place(ServerPlayer player, ServerLevel nether, BlockPos landing) {
        // Feet land at the centre of the chosen air block, and the respawn point is set to that
        // same Nether block.
        player.teleportTo(nether,
                landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(Level.NETHER, landing, player.getYRot(), player.getXRot()), true
        ), false);
    }

    private static BlockPos findFooting(ServerLevel nether, BlockPos origin) {
        BlockPos best = null;
        int bestScore = NO_SCORE;

        // Offsets run from -48 to 48 in steps of 8: 13 values per axis, 169 columns. The strict
        // comparison keeps the first column found on equal scores.
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx += STEP) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz += STEP) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                BlockPos candidate = bestInColumn(nether, x, z);
                if (candidate == null) {
                    continue;
                }
                int score = score(nether, candidate, origin);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        if (best != null) {
            return best;
        }
        CyrilixSpeedrun.LOGGER.info("No safe Nether spawn found, building a platform");
        return buildPlatform(nether, origin);
    }

    private static BlockPos bestInColumn(ServerLevel nether, int x, int z) {
        BlockPos best = null;
        int bestHeadroom = 0;

        // Scanning downward with a strict greater-than keeps the highest spot among those with
        // equal headroom.
        for (int y = SEARCH_TOP; y > FLOOR; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            if (!isFooting(nether, feet)) {
                continue;
            }
            int headroom = headroomAt(nether, feet);
            if (headroom < MIN_HEADROOM) {
                continue;
            }
            if (isRoofPocket(nether, feet, headroom)) {
                continue;
            }
            if (isHazardous(nether, feet)) {
                continue;
            }
            if (best == null || headroom > bestHeadroom) {
                best = feet;
                bestHeadroom = headroom;
            }
            // The column search stops at the first spot with 8 or more air blocks, so lower spots
            // in that column are never examined.
            if (bestHeadroom >= HEADROOM_CAP) {
                return best;
            }
        }
        return best;
    }

    private static int score(ServerLevel nether, BlockPos feet, BlockPos origin) {
        int headroom = Math.min(HEADROOM_CAP, headroomAt(nether, feet));
        int openness = opennessAt(nether, feet);
        int heightPenalty = Math.abs(feet.getY() - IDEAL_Y) / 4;
        int dx = feet.getX() - origin.getX();
        int dz = feet.getZ() - origin.getZ();
        // The int cast applies to the square root before dividing. Offsets 16 and 8 give sqrt(320)
        // ≈ 17.9, cast to 17, then 17 / 8 = 2. With headroom 8, openness 9 and y 80 the score is
        // 32 + 18 - 12/4 - 2 = 45.
        int distancePenalty = (int) Math.sqrt(dx * dx + dz * dz) / STEP;
        return headroom * 4 + openness * 2 - heightPenalty - distancePenalty;
    }

    private static boolean isFooting(ServerLevel nether, BlockPos feet) {
        BlockPos ground = feet.below();
        // The ground must be a full-render solid block holding no fluid, and the feet block must
        // be air. Space above the feet is measured separately by headroomAt.
        if (!nether.getBlockState(ground).isSolidRender()) {
            return false;
        }
        if (!nether.getFluidState(ground).isEmpty()) {
            return false;
        }
        return nether.getBlockState(feet).isAir();
    }

    private static int headroomAt(ServerLevel nether, BlockPos feet) {
        int air = 0;
        // Counts consecutive air starting at the feet block itself, so headroom 1 means only the
        // feet block is air.
        for (int dy = 0; dy <= HEADROOM_CAP; dy++) {
            if (!nether.getBlockState(feet.above(dy)).isAir()) {
                break;
            }
            air++;
        }
        return air;
    }

    private static boolean isRoofPocket(ServerLevel nether, BlockPos feet, int headroom) {
        // Applies only to low ceilings. With at most 6 air blocks, the first non-air block and the
        // 6 above it are checked, and a spot with bedrock there is rejected.
        if (headroom > ROOF_CLEARANCE) {
            return false;
        }
        for (int dy = headroom; dy <= headroom + ROOF_CLEARANCE; dy++) {
            if (nether.getBlockState(feet.above(dy)).is(Blocks.BEDROCK)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHazardous(ServerLevel nether, BlockPos feet) {
        for (int dx = -HAZARD_REACH; dx <= HAZARD_REACH; dx++) {
            for (int dz = -HAZARD_REACH; dz <= HAZARD_REACH; dz++) {
                // HAZARD_REACH / 2 is 1, so the box is 5 by 5 by 3 blocks centred on the feet. Any
                // fluid, fire or magma in it rejects the spot.
                for (int dy = -HAZARD_REACH / 2; dy <= HAZARD_REACH / 2; dy++) {
                    BlockPos at = feet.offset(dx, dy, dz);
                    if (!nether.getFluidState(at).isEmpty()) {
                        return true;
                    }
                    if (nether.getBlockState(at).is(Blocks.FIRE)) {
                        return true;
                    }
                    if (nether.getBlockState(at).is(Blocks.MAGMA_BLOCK)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int opennessAt(ServerLevel nether, BlockPos feet) {
        int open = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Counts air in the 3x3 layer at head height, centre included, giving 0 to 9.
                if (nether.getBlockState(feet.offset(dx, 1, dz)).isAir()) {
                    open++;
                }
            }
        }
        return open;
    }

    private static BlockPos buildPlatform(ServerLevel nether, BlockPos origin) {
        // Built at the origin column at IDEAL_Y whatever the terrain: a 5x5 netherrack floor one
        // below, then four layers cleared to air from feet level up, replacing any blocks there.
        BlockPos base = new BlockPos(origin.getX(), IDEAL_Y, origin.getZ());
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                nether.setBlockAndUpdate(base.offset(dx, -1, dz), Blocks.NETHERRACK.defaultBlockState());
                for (int dy = 0; dy <= 3; dy++) {
                    nether.setBlockAndUpdate(base.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
        return base;
    }

    public static boolean wouldLightPortal(Level level, BlockPos clicked) {
        if (level.getBlockState(clicked).is(Blocks.OBSIDIAN)) {
            return true;
        }
        // The cube spans 3x3x3 around the clicked block. Any obsidian in it gives true; the frame
        // shape is not checked.
        for (BlockPos around : BlockPos.betweenClosed(clicked.offset(-1, -1, -1), clicked.offset(1, 1, 1))) {
            if (level.getBlockState(around).is(Blocks.OBSIDIAN)) {
                return true;
            }
        }
        return false;
    }

    public static void returnToNether(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        ServerLevel nether = server.getLevel(Level.NETHER);
        if (nether == null) {
            return;
        }
        // The origin and the search are recomputed on every call, so the spot depends on the
        // terrain at that moment and can differ from the one begin chose.
        send(player, nether, originFor(server));
    }
}
