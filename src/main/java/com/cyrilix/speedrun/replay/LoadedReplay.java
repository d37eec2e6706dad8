/*
 * Bundles a parsed match with one View per POV and answers file-wide questions by scanning every
 * view in list order: the first recorded seed, whether any world exists, whether all worlds need
 * another protocol, and the longest duration. Each View wraps a POV with its trace, whether it has
 * a world and that world's protocol.
 */
package com.cyrilix.speedrun.replay;

import java.util.List;

public final class LoadedReplay {
    private final ReplayMatch match;
    private final List<View> views;

    /**
     * @param world whether the POV carries a world capture
     * @param protocol the protocol the POV's world was recorded on
     */
    public record View(ReplayMatch.Pov pov, ReplayTrace trace, boolean world, int protocol) {
        /** The POV's name, or a neutral label when the capture didn't know it. */
        public String name() {
            // Null and empty names both fall back to the label, so a name is never blank.
            return pov.name == null || pov.name.isEmpty() ? "Player" : pov.name;
        }

        /** The POV's UUID, or an empty string when absent. */
        public String uuid() {
            return pov.uuid == null ? "" : pov.uuid;
        }
    }

    public LoadedReplay(ReplayMatch match, List<View> views) {
        this.match = match;
        // List.copyOf makes the stored list immutable and rejects null views.
        this.views = List.copyOf(views);
    }

    public ReplayMatch match() {
        return match;
    }

    public List<View> views() {
        return views;
    }

    /** The world seed, if any POV recorded one. */
    public Long seed() {
        // The first view in list order that has a seed wins; seeds from later views are never
        // compared.
        for (View view : views) {
            if (view.trace().seed() != null) {
                return view.trace().seed();
            }
        }
        return null;
    }

    /** Whether any POV carries a world capture. */
    public boolean hasWorld() {
        for (View view : views) {
            if (view.world()) return true;
        }
        return false;
    }

    /**
     * Whether every world in the file was recorded on a DIFFERENT protocol — the same-version
     * gate, file-wide. A world with an unknown (0) or matching protocol makes the file usable, so
     * files with mixed-version captures are treated as usable.
     */
    public boolean worldFromAnotherVersion(int protocol) {
        // This stays false until a world-bearing view with a known, different protocol appears, so
        // a file with no world at all returns false.
        boolean any = false;
        for (View view : views) {
            if (!view.world()) continue;
            // One usable world is enough: with worlds on protocols 770 and 0 and a query for 771,
            // the second world returns false.
            if (view.protocol() == 0 || view.protocol() == protocol) return false;
            any = true;
        }
        return any;
    }

    /** The longest POV's match duration, in centiseconds. */
    public int duration() {
        // Starting at 1 keeps the result above zero even with no views or with traces ending at 0.
        int longest = 1;
        for (View view : views) {
            longest = Math.max(longest, view.trace().endCentis());
        }
        return longest;
    }
}
