/*
 * Hands out x positions along one row from two cursors, with a fixed gap after each claim;
 * remaining reports the space left between them.
 */
package com.cyrilix.speedrun.client.ui;

/** Lays widgets along one row, growing from the left edge and from the right edge towards each other. */
public final class Bar {

    private final int gap;
    private int leftCursor;
    private int rightCursor;

    public Bar(int x, int width, int gap) {
        this.leftCursor = x;
        this.rightCursor = x + width;
        this.gap = gap;
    }

    /** Claim {@code width} from the left and return its x. */
    public int left(int width) {
        int x = leftCursor;
        leftCursor += width + gap;
        return x;
    }

    /** Claim {@code width} from the right and return its x. */
    public int right(int width) {
        rightCursor -= width;
        int x = rightCursor;
        // The gap follows the claim, so e.g. Bar(0, 100, 4) then right(20) returns 80 and leaves
        // the right cursor at 76.
        rightCursor -= gap;
        return x;
    }

    public int remaining() {
        return rightCursor - leftCursor;
    }

    public boolean fits(int width) {
        return remaining() >= width;
    }
}
