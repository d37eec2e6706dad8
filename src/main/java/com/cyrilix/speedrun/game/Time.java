/*
 * Clock text and the conversions between whole seconds and hundredths.
 */
package com.cyrilix.speedrun.game;

public final class Time {

    private Time() {}

    /** "MM:SS" below an hour, "H:MM:SS" from one. */
    public static String format(int seconds) {
        int s = Math.max(0, seconds);
        int h = s / 3600;
        int m = s / 60 % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s % 60) : String.format("%02d:%02d", m, s % 60);
    }

    /** "MM:SS.cc", with the hours in front from one hour. */
    public static String formatPrecise(int centis) {
        int c = Math.max(0, centis);
        return format(c / 100) + String.format(".%02d", c % 100);
    }

    public static int toCentis(int seconds) {
        return seconds * 100;
    }

    public static int toSeconds(int centis) {
        return centis / 100;
    }
}
