/*
 * The item bands a run draws its target from, easiest first. The order is part of the wire format
 * (payloads send the ordinal) and of the rating rules (includeEasier compares ordinals).
 */
package com.cyrilix.speedrun.game;

public enum Difficulty {

    EASY("easy", "Easy", 0xFF55FF55),
    MEDIUM("medium", "Medium", 0xFFFFFF55),
    HARD("hard", "Hard", 0xFFFF5555),
    EXTREME("extreme", "Extreme", 0xFFAA00AA);

    private final String id;
    private final String displayName;
    private final int color;

    Difficulty(String id, String displayName, int color) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
    }

    /** The lowercase id used in storage, data files and the relay API. */
    public String id() { return id; }

    public String displayName() { return displayName; }

    /** ARGB text colour of the band. */
    public int color() { return color; }

    /** The next band, wrapping from the hardest to the easiest. */
    public Difficulty next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** The band with this id (ignoring case), or null for null or an unknown id. */
    public static Difficulty byId(String id) {
        for (Difficulty d : values()) {
            if (d.id.equalsIgnoreCase(id)) return d;
        }
        return null;
    }
}
