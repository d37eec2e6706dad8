/*
 * Names the kinds of run, each with a short id for storage and a fixed English display name, and
 * works out the mode from Session state. current checks the session flags from most to least
 * specific, so a ranked solo session is never reported as a plain ranked match; ofLast does the
 * same with the flags of a session that has ended. byId maps a stored id back to its mode.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.session.Session;

/**
 * What a run was played as.
 */
public enum RunMode {
    SOLO("solo", "Practice"),
    PRIVATE("private", "Private Lobby"),
    PUBLIC("public", "Unranked Match"),
    RANKED_MATCH("ranked", "Ranked 1v1"),
    RANKED_SOLO("ranked_solo", "Solo");

    /** The id looked up by {@link #byId}. */
    private final String id;

    private final String displayName;

    RunMode(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** Whether this kind of run is ranked. */
    public boolean isRecorded() {
        // Only the two ranked modes count; PRIVATE and PUBLIC are versus but not recorded.
        return this == RANKED_MATCH || this == RANKED_SOLO;
    }

    /**
     * Whether this is a match against somebody else, as opposed to a run by yourself.
     */
    public boolean isVersus() {
        return this == PRIVATE || this == PUBLIC || this == RANKED_MATCH;
    }

    /** The mode of the current session. */
    public static RunMode current() {
        if (Session.isRankedSolo()) {
            return RANKED_SOLO;
        }
        if (Session.isRanked()) {
            return RANKED_MATCH;
        }
        if (Session.isPublicMatch()) {
            return PUBLIC;
        }
        if (Session.isActive()) {
            return PRIVATE;
        }
        return SOLO;
    }

    /** The mode of the most recent session, active or not. */
    public static RunMode ofLast() {
        // Still active: it is the current mode.
        if (Session.isActive()) {
            return current();
        }
        // Otherwise, what the last session was.
        if (Session.wasRankedSolo()) {
            return RANKED_SOLO;
        }
        if (Session.wasRanked()) {
            return RANKED_MATCH;
        }
        if (Session.wasPublic()) {
            return PUBLIC;
        }
        if (Session.wasPrivate()) {
            return PRIVATE;
        }
        return SOLO;
    }

    public static RunMode byId(String id) {
        for (RunMode mode : values()) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        // An unknown or null id gives SOLO rather than null.
        return SOLO;
    }
}
