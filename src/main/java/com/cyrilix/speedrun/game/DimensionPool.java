/*
 * Two-valued setting for which dimensions a run uses, with a stable id for storage and a cycling
 * order for toggling.
 */
package com.cyrilix.speedrun.game;

/**
 * Which dimensions a run draws from: any, or Nether only.
 */
public enum DimensionPool {

	ANY("any", "Off"),
	NETHER("nether", "On");

	private final String id;
	private final String title;

	DimensionPool(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String id() { return id; }

	public DimensionPool next() {
		// Wraps around, so ANY and NETHER alternate.
		return values()[(ordinal() + 1) % values().length];
	}

	public boolean isNetherOnly() { return this == NETHER; }

	/** The pool with this id (ignoring case), or {@link #ANY} if none matches. */
	public static DimensionPool byId(String id) {
		for (DimensionPool pool : values()) {
			if (pool.id.equalsIgnoreCase(id)) return pool;
		}
		// Unknown ids fall back to ANY, and so does null, since equalsIgnoreCase(null) is false.
		return ANY;
	}
}
