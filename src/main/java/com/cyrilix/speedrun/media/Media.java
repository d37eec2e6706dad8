/*
 * Holds the fixed media ids and the naming scheme for label clips, label sounds and backgrounds.
 * On each tick it asks the image, clip and sound loaders to prepare every id, then lets each
 * loader advance its own work.
 */
package com.cyrilix.speedrun.media;

import com.cyrilix.speedrun.client.ui.NameLabel;

/**
 * Ids of the downloaded media the mod uses, and the per-tick preparation of
 * the images, clips and sounds behind them.
 *
 * <p>{@link NameLabel#RANK} has no clip or sound and is skipped.
 */
public final class Media {

    public static final String CAUGHT = "easteregg.caught";

    public static final String VINE_BOOM = "cue.vine_boom";

    public static final String BELLEND = "cue.bellend";

    /**
     * For a label id x this gives label.x.clip, and soundOf gives label.x.sound.
     */
    public static String clipOf(String labelId) {
        return "label." + labelId + ".clip";
    }

    public static String soundOf(String labelId) {
        return "label." + labelId + ".sound";
    }

    /**
     * A set id s maps to background.s. No background is requested in tick.
     */
    public static String backgroundOf(String setId) {
        return "background." + setId;
    }

    private Media() {
    }

    public static void tick() {
        MediaImages.prepare(CAUGHT);
        MediaSounds.prepare(VINE_BOOM);
        MediaSounds.prepare(BELLEND);
        for (NameLabel label : NameLabel.values()) {
            if (label != NameLabel.RANK) {
                MediaClips.prepare(clipOf(label.id()));
                MediaSounds.prepare(soundOf(label.id()));
            }
        }
        MediaImages.tick();
        MediaClips.tick();
        MediaSounds.tick();
    }

}
