/*
 * Reads a typed room code into the one form the relay issues: "CYRILIX-XXXXX-XXXXX", where each
 * X is a capital letter or a digit. Case, spaces, dashes and the prefix may be left off or mixed
 * when typed.
 */
package com.cyrilix.speedrun.p2p;

import java.util.Locale;

public final class InviteCode {
    private InviteCode() {}

    private static final String PREFIX = "CYRILIX";

    /** The canonical code, or null when the text is not a code. */
    public static String normalize(String typed) {
        if (typed == null) return null;
        // Example: " cyrilix ab12c-3de4f " and "AB12C3DE4F" both give "CYRILIX-AB12C-3DE4F".
        String s = typed.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        if (s.length() == PREFIX.length() + 10 && s.startsWith(PREFIX)) s = s.substring(PREFIX.length());
        if (!s.matches("[A-Z0-9]{10}")) return null;
        return PREFIX + "-" + s.substring(0, 5) + "-" + s.substring(5);
    }
}
