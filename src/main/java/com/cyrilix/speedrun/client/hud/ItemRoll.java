/*
 * Plays a one-shot item reveal animation, driven frame by frame from render through static state
 * that start sets up and cancel clears. start builds a strip of random decoys with the target at
 * index TRAVEL. render then moves an eased position along the strip, ticks as slots pass, marks
 * the landing, collapses the strip and calls finish. The concealing flag and the onRevealed
 * callback link the animation to a veil held elsewhere: conceal raises it, and reveal lowers it
 * and runs the callback once. holdStill is a separate, time-limited flag read through
 * isHoldingStill.
 */
package com.cyrilix.speedrun.client.hud;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiScale;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * The reveal: a spinning reel of items that decelerates and lands under the centre line on the
 * target item.
 *
 * <p>Geometry is a strip of item slots scrolled horizontally under a fixed pointer line, in the
 * style of a roulette reel: the current item sits big at the centre and its neighbours shrink in a
 * geometric series, so the field reads as receding into depth.
 *
 * <p>{@link #FULL_WIDTH} gives the width of the whole wheel and {@link #WIDTH_BUDGET} the share of
 * the screen it may take before it is scaled down to fit.
 */
public final class ItemRoll {

	/** How long the reel winds down from full speed to the settled item. */
	private static final long SPIN_MS = 2700;
	/** Longest a {@link #holdStill()} request is honoured before it lapses on its own. */
	private static final long HOLD_STILL_MAX_MS = 1700;
	/** The settle after landing, before the reel collapses away. */
	private static final long SETTLE_MS = 260;
	/** How quickly the reel sinks back to nothing once it lands. */
	private static final long COLLAPSE_MS = 220;

	/** Decoys scrolled before the target, so the spin has somewhere to go before it stops. */
	private static final int TRAVEL = 26;
	/** Items after the target, so it does not land at the end of the strip. */
	private static final int TAIL = 8;
	/** Slots either side of the centre item that are drawn at all. */
	private static final int VISIBLE_SIDES = 4;
	/** Size of each step outward from the centre; smaller means the edges recede harder. */
	private static final float FALLOFF = 0.75f;

	/**
	 * Item sprite edge in pixels before scaling; drawItem draws at minus half of it, so the pose
	 * scale grows each item about its own centre.
	 */
	private static final int ITEM_SIZE = 16;
	/** Scale applied to the centre item — it is the reel's focal point. */
	private static final float CENTRE_SCALE = 4.5f;
	/** Pixel gap between one slot centre and the next at scale {@code 1}. */
	private static final float SPREAD = 78f;

	/** The width the whole wheel spans at the top of its scale, centred on the pointer line. */
	private static final float FULL_WIDTH =
			2 * (SPREAD * (1 - (float) Math.pow(FALLOFF, VISIBLE_SIDES)) / (1 - FALLOFF)
					+ ITEM_SIZE * CENTRE_SCALE * (float) Math.pow(FALLOFF, VISIBLE_SIDES) / 2);
	/** Widest the wheel may be, as a share of the screen, before it scales down to fit. */
	private static final float WIDTH_BUDGET = 0.85f;

	private static final Random RANDOM = new Random();

	/**
	 * Shared state of the single animation in flight: reel is the strip built by start, winner is
	 * kept for the pickup banner, and startedAt is the clock origin for the spin and the fade-in.
	 */
	private static List<ItemStack> reel = List.of();
	private static ItemStack winner = ItemStack.EMPTY;
	private static long startedAt;
	/**
	 * playing gates render; lastTickedSlot of -1 means no frame has recorded a slot yet; landedAt
	 * of 0 means not yet landed.
	 */
	private static boolean playing;
	private static int lastTickedSlot = -1;
	private static long landedAt;
	private static boolean concealing;
	/** See {@link #holdStill()}. */
	private static boolean holdStill;
	/** When {@link #holdStill()} declared itself, to notice one that was never collected. */
	private static long holdStillSince;
	/** Runs once, just before concealment lifts. */
	private static Runnable onRevealed = () -> {};

	private ItemRoll() {}

	/** The veil has come down: hold it until {@link #start} or {@link #cancel} lifts it. */
	public static void conceal() {concealing = true;}

	/**
	 * Ask for silence until the next ceremony. A hold whose {@link #start} never arrives gives up
	 * after {@link #HOLD_STILL_MAX_MS}.
	 */
	public static void holdStill() {
		holdStill = true;
		holdStillSince = System.currentTimeMillis();
	}

	/** Whether something asked {@link #holdStill()} and has not yet had its ceremony. */
	public static boolean isHoldingStill() {
		if (!holdStill) return false;
		// Expiry is checked lazily here rather than on a timer: a hold set at time 0 still reads
		// true at 1700 ms and is cleared by a query at 1701 ms.
		if (System.currentTimeMillis() - holdStillSince > HOLD_STILL_MAX_MS) holdStill = false;
		return holdStill;
	}

	public static boolean isConcealing() {return concealing;}

	/** Begin the wheel, lifting the veil once it has spun and settled on {@code target}. */
	public static void start(Target target, Difficulty tier, Runnable revealed) {
		// A null callback becomes a no-op so reveal can always run it without a check.
		onRevealed = revealed != null ? revealed : () -> {};
		if (target == null) {
			// Nothing to spin for: lift the veil straight away.
			reveal();
			return;
		}
		concealing = true;

		// Fall back to the dimension-free pool when the current dimension offers too few decoys.
		List<Target> decoys = ItemTiers.pool(tier, true, Session.activeDimension(), Set.of());
		if (decoys.size() < 8) decoys = ItemTiers.pool(tier, true, Set.of());
		// With 26 decoys before the target and 8 after it, the strip has 35 slots and the target
		// sits at slot 26, exactly where position ends when the spin completes.
		List<ItemStack> built = new ArrayList<>(TRAVEL + TAIL + 1);
		for (int i = 0; i < TRAVEL; i++) built.add(decoy(decoys, target));
		built.add(target.displayStack());
		for (int i = 0; i < TAIL; i++) built.add(decoy(decoys, target));
		reel = List.copyOf(built);
		winner = target.displayStack();
		startedAt = System.currentTimeMillis();
		// Measure the hold's staleness from the ceremony rather than from the request that set it.
		if (holdStill) holdStillSince = startedAt;
		// Reset per run so a restart mid-animation begins unlanded and its first frame records a
		// slot without ticking.
		landedAt = 0;
		lastTickedSlot = -1;
		playing = true;
	}

	private static ItemStack decoy(List<Target> decoys, Target fallback) {
		// With an empty pool every decoy is the target itself, so the strip keeps its full length;
		// otherwise picks are uniform and may repeat.
		if (decoys.isEmpty()) return fallback.displayStack();
		return decoys.get(RANDOM.nextInt(decoys.size())).displayStack();
	}

	/** Drop everything instantly and lift the veil. */
	public static void cancel() {
		// Clearing playing and reel makes the next render return at once; this is also the normal
		// end path through finish, not only an abort.
		playing = false;
		landedAt = 0;
		reel = List.of();
		winner = ItemStack.EMPTY;
		reveal();
	}

	/** Lift the veil and release whatever was waiting on it. */
	private static void reveal() {
		concealing = false;
		// A hold never outlives the reveal.
		holdStill = false;
		// The callback is taken and replaced before it runs, so it fires at most once, and a
		// callback that itself calls start keeps the new callback that start installs.
		Runnable pending = onRevealed;
		onRevealed = () -> {};
		pending.run();
	}

	public static void render(GuiGraphicsExtractor graphics) {
		if (!playing || reel.isEmpty()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Without a player the run is dropped and the veil lifted rather than left raised.
		if (mc.player == null) {
			cancel();
			return;
		}

		long elapsed = System.currentTimeMillis() - startedAt;
		// Spin clamps to 1 at SPIN_MS. At 1350 ms spin is 0.5 and position is 26 × 0.9375 =
		// 24.375, so most of the strip goes by in the first half.
		float spin = Math.min(1f, elapsed / (float) SPIN_MS);
		float position = TRAVEL * easeOut(spin);

		tickSlots(mc, spin, position);

		// landedAt doubles as a once-flag, so the landing sound and cue fire only on the first
		// frame at full spin.
		if (spin >= 1f && landedAt == 0) {
			land(mc);
		}

		// After landing, the reel holds still for the settle, then collapses to nothing.
		float collapse = 0f;
		if (landedAt != 0) {
			long afterLanding = System.currentTimeMillis() - landedAt;
			if (afterLanding >= SETTLE_MS) {
				// Collapse stays 0 until 260 ms after landing and reaches 1 at 480 ms, when finish
				// runs instead of a draw.
				collapse = Math.min(1f, (afterLanding - SETTLE_MS) / (float) COLLAPSE_MS);
			}
		}
		if (collapse >= 1f) {
			finish(mc);
			return;
		}

		draw(graphics, elapsed, position, collapse);
	}

	private static void draw(GuiGraphicsExtractor graphics, long elapsed, float position, float collapse) {
		// At fit 1 the wheel spans 2 × (78 × (1 − 0.75⁴) / 0.25 + 72 × 0.75⁴ / 2) ≈ 449 pixels; on
		// a GUI 400 wide the budget is 340, so fit ≈ 0.76 and every scale and distance below
		// shrinks by that factor.
		int cx = UiScale.guiWidth(graphics) / 2;
		int cy = UiScale.guiHeight(graphics) / 2;
		// See WIDTH_BUDGET: shrink the wheel when it would be wider than its share of the screen.
		float fit = Math.min(1f, UiScale.guiWidth(graphics) * WIDTH_BUDGET / FULL_WIDTH);

		// Fades in over the first 150 ms.
		float opacity = Math.min(1f, elapsed / 150f);

		// Neighbours are counted from the nearest whole slot, but each is placed by its fractional
		// signedOffset, so the strip slides smoothly between steps.
		int centre = Math.round(position);
		// Draw the far slots first so that nearer, larger items paint over them.
		for (int offset = VISIBLE_SIDES; offset >= 0; offset--) {
			// Offset 0 runs once with sign 0 and then breaks; other offsets visit sign -1 then +1.
			// Slots more than 4.5 steps away or off either end of the strip are skipped.
			for (int sign = offset == 0 ? 0 : -1; sign <= 1; sign += 2) {
				int slot = centre + offset * sign;
				float signedOffset = slot - position;
				if (Math.abs(signedOffset) > VISIBLE_SIDES + 0.5f) continue;
				if (slot < 0 || slot >= reel.size()) continue;
				drawItem(graphics, reel.get(slot), cx, cy, signedOffset, collapse, fit);
				if (offset == 0) break;
			}
		}

		drawCentreLine(graphics, cx, cy, opacity, collapse, fit);
	}

	private static void drawItem(GuiGraphicsExtractor graphics, ItemStack stack,
			int cx, int cy, float offset, float collapse, float fit) {
		float distance = Math.abs(offset);
		// Before fit, scale is 4.5 at the centre, 3.375 one slot out and about 2.53 two out. Only
		// the exactly centred item escapes the collapse, so it stays full size while its
		// neighbours shrink away; items below 0.01 are not drawn.
		float scale = CENTRE_SCALE * (float) Math.pow(FALLOFF, distance) * fit;
		if (distance > 1e-3f) scale *= 1 - collapse;
		if (scale <= 0.01f) return;

		// Each step outward covers less ground than the last, which is what sells the depth even
		// though every item keeps the same resolution.
		float x = Math.signum(offset) * SPREAD * (1 - (float) Math.pow(FALLOFF, distance)) / (1 - FALLOFF);
		// x is the partial sum of the same series: 78 one slot out, 136.5 two out, approaching 312
		// far away; collapse pulls neighbours in to the pointer.
		x *= fit * (1 - collapse);

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(cx + x, cy);
		pose.scale(scale, scale);
		graphics.item(stack, -ITEM_SIZE / 2, -ITEM_SIZE / 2);
		pose.popMatrix();
	}

	/** The pointer: a thin white tick through the wheel, so it is unmistakable where to look. */
	private static void drawCentreLine(GuiGraphicsExtractor graphics, int cx, int cy,
			float opacity, float collapse, float fit) {
		// Outlasts the reel by a little, so landing never leaves the eye adrift.
		int half = Math.round(CENTRE_SCALE * ITEM_SIZE * fit / 2) + 14;
		// Brightens right after landing, which is the beat that tells the eye "this one".
		float landing = 0f;
		// landing falls from 1 at touchdown to 0 after SETTLE_MS. It lifts alpha from 90 toward
		// 255 and doubles the line width while above 0.35, which is about the first 169 ms.
		if (landedAt != 0) {
			long since = System.currentTimeMillis() - landedAt;
			landing = Math.max(0f, 1f - since / (float) SETTLE_MS);
		}
		// half is 50 pixels at fit 1 (36 plus 14). opacity fades only the pointer in; the items
		// have no fade.
		int alpha = (int) ((90 + 165 * landing) * opacity * (1 - collapse));
		if (alpha <= 0) return;
		int colour = Theme.withAlpha(0xFFFFFF, alpha);
		int thick = landing > 0.35f ? 2 : 1;
		Theme.fill(graphics, cx - thick, cy - half, cx + thick, cy + half, colour);
		// Caps 12 pixels wide and 2 tall at both ends, at 55% of the line's alpha.
		int capAlpha = (int) (alpha * 0.55f);
		Theme.fill(graphics, cx - 6, cy - half - 2, cx + 6, cy - half, Theme.withAlpha(0xFFFFFF, capAlpha));
		Theme.fill(graphics, cx - 6, cy + half, cx + 6, cy + half + 2, Theme.withAlpha(0xFFFFFF, capAlpha));
	}

	private static void tickSlots(Minecraft mc, float spin, float position) {
		// Ticks follow changes of floor(position), so at most one plays per frame even if several
		// slots pass in between.
		int slot = (int) Math.floor(position);
		if (slot == lastTickedSlot) return;
		// The first frame of a run only records its slot, so the start is silent. Pitch then
		// climbs from 0.9 to 1.8 as spin reaches 1.
		boolean first = lastTickedSlot == -1;
		lastTickedSlot = slot;
		if (first) return;
		// Only tick while the reel is still moving past the pointer, and never after landing.
		if (slot >= TRAVEL) return;
		// Rises in pitch as it winds down, which is what sells the weight of the spin.
		mc.getSoundManager().play(SimpleSoundInstance.forUI((SoundEvent) SoundEvents.NOTE_BLOCK_HAT.value(),
				0.9f + 0.9f * spin, 0.35f));
	}

	private static void land(Minecraft mc) {
		// This stamp starts the settle and collapse timers in render and the brightening in
		// drawCentreLine.
		landedAt = System.currentTimeMillis();
		mc.getSoundManager().play(SimpleSoundInstance.forUI((SoundEvent) SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.7f));
		Cues.itemDrop();
	}

	private static void finish(Minecraft mc) {
		// winner is read before cancel empties it; cancel also runs the onRevealed callback, so
		// that callback runs before the banner is shown.
		ItemStack won = winner;
		cancel();
		if (!won.isEmpty() && mc.player != null) {
			// The familiar item-pickup banner at the top of the screen, borrowed rather than faked.
			mc.player.displayItemActivation(won);
		}
	}

	/** Fast away, gentle stop: the wheel commits to the item hard and then eases to rest on it. */
	private static float easeOut(float t) {
		// Quartic ease-out, 1 − (1 − t)⁴: 0 maps to 0, 1 to 1, and t = 0.5 already gives 0.9375.
		float inverse = 1 - t;
		return 1 - inverse * inverse * inverse * inverse;
	}
}
