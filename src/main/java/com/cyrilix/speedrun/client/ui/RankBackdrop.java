/*
 * Chooses and draws a rank's decorative backdrop. pick turns a rank id into a Choice, which is a
 * block texture plus an optional media image that it starts preparing. draw tries the media image
 * first and falls back to tiling the block texture. Both paths end with the same top and bottom
 * fades into the panel colour.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.media.Media;
import com.cyrilix.speedrun.media.MediaImages;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Decorative backdrop derived from a player's rank: a tiled vanilla block texture
 * per rank, or a cover-drawn media image for ranks that own one. The art is muted
 * with a tint and panel-coloured edge fades so text on top stays readable. Unknown
 * ranks draw nothing.
 */
public final class RankBackdrop {

  private RankBackdrop() {
  }

  /** Tiles draw at twice their source size. */
  private static final int SCALE = 2;

  /** Source pixels per tile edge; drawn size is {@code SRC * SCALE}. */
  private static final int SRC = 16;

  /** Tint applied to the art to mute it behind text. */
  private static final int TINT = 0xD96E6E6E;

  /** Height of the panel-coloured fade at the top and bottom edges. */
  private static final int FADE = 22;

  /** The backdrop a rank settled on: the block tile and an optional media image. */
  public record Choice(Identifier tile, String media) {
  }

  // The block textures behind each rank; null for ranks without a backdrop.
  private static String[] poolFor(String rankId) {
    // A null rank id is mapped to an empty string so the switch can reach the default case and
    // return null.
    return switch (rankId == null ? "" : rankId) {
      case "coal" -> new String[]{ "coal_block" };
      case "copper" -> new String[]{ "copper_block" };
      case "iron" -> new String[]{ "iron_block" };
      case "gold" -> new String[]{ "gold_block" };
      case "emerald" -> new String[]{ "emerald_block" };
      case "diamond" -> new String[]{ "diamond_block" };
      case "netherite" -> new String[]{ "netherite_block" };
      case "grand_champion" -> new String[]{ "quartz_pillar_side" };
      case "speed_king" -> new String[]{ "amethyst_block" };
      case "speed_prince" -> new String[]{ "blue_ice" };
      case "speed_knight" -> new String[]{ "red_nether_bricks" };
      case "speed_squire" -> new String[]{ "pink_terracotta" };
      default -> null;
    };
  }

  /**
   * Picks the backdrop for a rank, preparing its media image if it has one. Null for
   * ranks without a backdrop.
   */
  public static Choice pick(String rankId) {
    String[] pool = poolFor(rankId);
    if (pool == null || pool.length == 0)
      return null;
    // Pools with one entry skip the random draw. Larger pools pick uniformly at random each time
    // pick is called.
    String chosen = pool.length == 1 ? pool[0] : pool[ThreadLocalRandom.current().nextInt(pool.length)];
    Identifier tile = Identifier.withDefaultNamespace("textures/block/" + chosen + ".png");
    String media = pictureFor(rankId);
    if (media != null) {
      // Preparation starts when the rank is picked, so the image can be ready before it is first
      // drawn.
      MediaImages.prepare(media);
    }
    return new Choice(tile, media);
  }

  /** The media image owned by this rank id, or null when it has none. */
  private static String pictureFor(String rankId) {
    return "speed_king".equals(rankId) ? Media.backgroundOf("speed_king") : null;
  }

  /**
   * Draws a chosen backdrop into the rectangle: the media image when it can be drawn,
   * otherwise the tiled block texture, then the edge fades.
   */
  public static void draw(GuiGraphicsExtractor g, int x, int y, int width, int height, Choice backdrop) {
    if (backdrop == null || width <= 0 || height <= 0)
      return;
    // cover reporting true means the image was drawn, and the tile pass is skipped. A null media
    // name or an image not yet ready falls through to the tiles.
    if (MediaImages.cover(g, backdrop.media(), x, y, width, height, TINT)) {
      fade(g, x, y, width, height);
      return;
    }
    if (backdrop.tile() == null)
      return;

    // The clip trims the last row and column of tiles, which may overhang the rectangle.
    Clip.on(g, x, y, x + width, y + height);
    int step = SRC * SCALE;
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate(x, y);
    pose.scale(SCALE, SCALE);
    // Ceiling division covers partial tiles. For example, width 100 with a 32 px step gives (100 +
    // 31)/32 = 4 columns.
    int cols = (width + step - 1) / step;
    int rows = (height + step - 1) / step;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        // The pose is already translated and scaled by 2, so tiles are placed in source units of
        // 16. Each one lands 32 px apart on screen.
        g.blit(RenderPipelines.GUI_TEXTURED, backdrop.tile(),
               col * SRC, row * SRC,
               0f, 0f, SRC, SRC, SRC, SRC,
               TINT);
      }
    }
    pose.popMatrix();
    Clip.off(g);
    fade(g, x, y, width, height);
  }

  private static void fade(GuiGraphicsExtractor g, int x, int y, int width, int height) {
    int panel = Theme.withAlpha(0xFF1E1F22, 255);
    int clear = Theme.withAlpha(0xFF1E1F22, 0);
    // The fade is limited to half the height so the top and bottom gradients never overlap. For
    // example, a height of 30 gives 15 px fades.
    int fade = Math.min(FADE, height / 2);
    g.fillGradient(x, y, x + width, y + fade, panel, clear);
    g.fillGradient(x, y + height - fade, x + width, y + height, clear, panel);
  }
}
