/*
 * Plain facts about this install, sent at sign-in as "integrity" and written to the log: the mod's
 * version, Java, and the operating system. Nothing is checked or hidden here; the relay reads the
 * facts as they are.
 */
package com.cyrilix.speedrun.p2p;

import com.cyrilix.speedrun.CyrilixSpeedrun;

public final class Integrity {
    private Integrity() {}

    /** Serialised by Gson into the /auth/verify body. */
    public static final class Report {
        public String mod;
        public String java;
        public String os;
        public String arch;
    }

    /** A fresh report of this install. */
    public static Report get() {
        Report r = new Report();
        r.mod = CyrilixSpeedrun.VERSION;
        r.java = System.getProperty("java.version");
        r.os = System.getProperty("os.name");
        r.arch = System.getProperty("os.arch");
        return r;
    }

    /** One line for the log, e.g. "mod 1.4.0, Java 21.0.4, Linux (amd64)". */
    public static String describe() {
        Report r = get();
        return "mod " + r.mod + ", Java " + r.java + ", " + r.os + " (" + r.arch + ")";
    }
}
