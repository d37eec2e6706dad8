/*
 * A random id made once for this install and kept in the config folder, sent at sign-in as
 * "hwid" so the relay can tell two installs of one account apart. It is drawn at random, not
 * read from the hardware, and deleting the file makes a new one.
 */
package com.cyrilix.speedrun.p2p;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public final class MachineId {
    private MachineId() {}

    private static final Path FILE = Paths.get("config", "cyrilix_speedrun", "machine.id");

    /** Read or made on first use, then held for the rest of the run. */
    private static volatile String id;

    /** This install's id: 32 lowercase hex digits. */
    public static synchronized String get() {
        if (id != null) return id;
        try {
            if (Files.isRegularFile(FILE)) {
                String held = Files.readString(FILE, StandardCharsets.UTF_8).trim();
                if (held.matches("[0-9a-f]{32}")) return id = held;
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Could not read the install id", e);
        }
        String fresh = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, fresh, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Unsaved, the id still holds for this run; the next start makes another.
            CyrilixSpeedrun.LOGGER.debug("Could not save the install id", e);
        }
        return id = fresh;
    }
}
