/*
 * Turns each player's recorded moments and position samples into translated caption lines for a
 * replay feed. events walks every trace and captions each moment together with the one before it,
 * so a death straight after a kill-by isn't told twice. It then captions the samples and sorts all
 * lines by time. The describe methods and the name helpers return null for anything they can't put
 * a name to, and events drops those lines.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.replay.ReplayEvent;
import com.cyrilix.speedrun.replay.ReplayItems;
import com.cyrilix.speedrun.replay.ReplayMoment;
import com.cyrilix.speedrun.replay.ReplayTrace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**Turns replay traces into feed captions.*/
public final class ReplayWords {

	/**The colour of each player's captions, by player index.*/
	public static final int[] PLAYER_COLOURS = {0xFF5AA9F0, 0xFFE8C34A};

	private ReplayWords() {}

	/**One feed line.
	 *
	 * @param centis When, as it happened.
	 * @param who Which player, an index as ReplayWords.PLAYER_COLOURS.
	 * @param text The caption, already translated.*/
	public record EventLine(int centis, int who, Component text) {}

	/**Every captioned thing in the traces as one feed, sorted by time.*/
	public static List<EventLine> events(List<ReplayTrace> traces) {
		List<EventLine> lines = new ArrayList<>();
		// who is the trace's position in the list and still counts a skipped null trace, so the
		// indices line up with the traces.
		for (int who = 0; who < traces.size(); who++) {
			ReplayTrace trace = traces.get(who);
			if (trace == null) continue;
			// previous starts over for each trace, so a death is matched only against the same
			// player's moment.
			ReplayTrace.Moment previous = null;
			for (ReplayTrace.Moment moment : trace.moments()) {
				Component text = describe(moment, previous);
				if (text != null)
					lines.add(new EventLine(moment.centis(), who, text));
				// previous advances on every moment, whether it was captioned or not.
				previous = moment;
			}
			for (ReplayTrace.Sample sample : trace.samples()) {
				Component text = describe(sample);
				if (text != null)
					lines.add(new EventLine(sample.centis(), who, text));
			}
		}
		// List.sort is stable, so lines at the same centis keep their order: by player, and within
		// one player, moments before samples.
		lines.sort((a, b) -> Integer.compare(a.centis(), b.centis()));
		return lines;
	}

	/**The line one thing a player did makes.
	 *
	 * @param moment The thing that happened.
	 * @param previous The thing just before it, to avoid doubling a death.
	 * @return The caption, or null for a thing we don't put words to.*/
	public static Component describe(ReplayTrace.Moment moment, ReplayTrace.Moment previous) {
		return switch (moment.type()) {
			case CHAT -> {
				if (moment.text() == null || moment.text().isEmpty()) yield null;
				// A missing or empty sender is shown as "?".
				String who = moment.who() == null || moment.who().isEmpty() ? "?" : moment.who();
				yield Component.literal("<" + who + "> " + moment.text());
			}
			// Counts below 1 are shown as 1, and an id with no name drops the line.
			case CRAFT -> {
				Component name = itemName(moment.id());
				yield name == null ? null : Component.translatable("cyrilix.replay.feed_crafted",
						Math.max(1, moment.amount()), name);
			}
			case SMELTED -> {
				Component name = itemName(moment.id());
				yield name == null ? null : Component.translatable("cyrilix.replay.feed_smelted",
						Math.max(1, moment.amount()), name);
			}
			case ENCHANTED -> {
				Component name = itemName(moment.id());
				yield name == null ? null : Component.translatable("cyrilix.replay.feed_enchanted", name);
			}
			case EAT -> {
				Component name = itemName(moment.id());
				yield name == null ? null : Component.translatable("cyrilix.replay.feed_ate", name);
			}
			case THROW -> {
				// Any id ending in "arrow", such as "minecraft:spectral_arrow", gets no line, and
				// neither does a missing id.
				if (moment.id() == null || moment.id().endsWith("arrow")) yield null;
				Component name = itemName(moment.id());
				yield name == null ? null : Component.translatable("cyrilix.replay.feed_threw", name);
			}
			case ENTITY_DIED -> {
				Component name = entityName(moment.id());
				yield name == null ? null : Component.translatable("cyrilix.replay.feed_killed", name);
			}
			case KILLED_BY -> {
				Component name = entityName(moment.id());
				yield name == null ? null : Component.translatable("cyrilix.replay.feed_killed_by", name);
			}
			case DEATH -> {
				// A death at the same centis as a preceding kill-by with a known entity is already
				// told by that line. With an unknown killer the kill-by gave no line, so the death
				// is told.
				if (previous != null && previous.type() == ReplayMoment.KILLED_BY
						&& previous.centis() == moment.centis() && entityName(previous.id()) != null)
					yield null;
				yield Component.translatable("cyrilix.replay.feed_died");
			}
			case CONTAINER_OPEN -> {
				// The container kind comes from the moment's amount, and its lower-cased enum name
				// picks the translation key.
				ReplayMoment.Container kind = ReplayMoment.Container.of(moment.amount());
				yield Component.translatable("cyrilix.replay.feed_opened",
						Component.translatable("cyrilix.replay.container." + kind.name().toLowerCase()));
			}
			case ADVANCEMENT -> {
				Component title = advancementTitle(moment.id());
				yield title == null ? null : Component.translatable("cyrilix.replay.feed_earned", title);
			}
			case PORTAL_LIT -> Component.translatable("cyrilix.replay.feed_portal");
			case SLEEP -> Component.translatable("cyrilix.replay.feed_slept");
			case AWAY -> Component.translatable("cyrilix.replay.feed_away",
					Time.format(Math.max(0, moment.amount())));
			case TAMPER -> Component.translatable("cyrilix.replay.feed_tampered");
			// Any other moment type gets no line.
			default -> null;
		};
	}

	/**The line a position sample (found, or dimension) makes.
	 *
	 * @param sample The thing that happened.
	 * @return The caption, or null for a thing we don't put words to.*/
	public static Component describe(ReplayTrace.Sample sample) {
		if (sample.event() == ReplayEvent.FOUND)
			return Component.translatable("cyrilix.replay.feed_found");
		// The dimension is clamped to 0 to 2 for the key suffix, so 5 gives feed_went_2 and -1
		// gives feed_went_0.
		if (sample.event() == ReplayEvent.DIMENSION)
			return Component.translatable("cyrilix.replay.feed_went_"
					+ Math.max(0, Math.min(2, sample.dimension())));
		return null;
	}

	/**A dimension's name.
	 *
	 * @param dimension 1 nether, 2 end, anything else overworld.
	 * @return The name of that world.*/
	public static Component dimensionName(int dimension)
	{
		return Component.translatable(switch (dimension) {
			case 1 -> "cyrilix.replay.nether";
			case 2 -> "cyrilix.replay.end";
			default -> "cyrilix.replay.overworld";
		});
	}

	/**An item's name, from the id.
	 *
	 * @param id The item's registry id.
	 * @return Its name, or null if the id is missing or empty.*/
	public static Component itemName(String id) {
		// The item is named as a stack of one through ReplayItems.
		return id == null || id.isEmpty() ? null
				: ReplayItems.nameOf(new ReplayTrace.Item(id, 1));
	}

	/**An entity's name, from its type's id.
	 *
	 * @param id The entity type's id.
	 * @return The name of it, or null if the id is unknown or can't be read.*/
	public static Component entityName(String id) {
		if (id == null || id.isEmpty()) return null;
		try {
			// tryParse gives null for an unreadable id, and an id that parses but names no
			// registered type also gives null.
			Identifier key = Identifier.tryParse(id);
			if (key == null) return null;
			return BuiltInRegistries.ENTITY_TYPE.getOptional(key)
					.map(type -> type.getDescription())
					.orElse(null);
		} catch (RuntimeException e) {
			// Any runtime failure in the lookup counts as an unknown entity.
			return null;
		}
	}

	/**An advancement's own title, from its id, for the ones the game has a translation for.
	 *
	 * @param id The advancement's id.
	 * @return Its title, or null if there is none we could find.*/
	public static Component advancementTitle(String id) {
		if (id == null) return null;
		Identifier key = Identifier.tryParse(id);
		if (key == null) return null;
		// The namespace is ignored, and the path with slashes turned to dots builds the key, so
		// "minecraft:story/mine_stone" becomes advancements.story.mine_stone.title.
		String translation = "advancements." + key.getPath().replace('/', '.') + ".title";
		// Only a key the current language has is used, so an advancement without a title
		// translation gives no line.
		return Language.getInstance().has(translation)
				? Component.translatable(translation) : null;
	}
}
