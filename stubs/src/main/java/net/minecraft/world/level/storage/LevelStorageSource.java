// Stand-in for Minecraft's LevelStorageSource: the saves folder, one sub-folder per world.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() { return baseDir; }

    public boolean levelExists(String levelId) { return Files.isDirectory(baseDir.resolve(levelId)); }

    // A folder name that stays inside the saves folder and is not a reserved name.
    public boolean isNewLevelIdAcceptable(String levelId) {
        try {
            Path path = baseDir.resolve(levelId).normalize();
            return !levelId.isBlank() && path.getParent().equals(baseDir.normalize()) && !levelId.startsWith(".");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * No session lock is taken and no IOException is thrown. Minecraft's access locks the world
     * folder, fails if another process holds it, and releases the lock on close.
     */
    public LevelStorageAccess createAccess(String levelId) { return new LevelStorageAccess(baseDir.resolve(levelId)); }

    public record LevelStorageAccess(Path levelDirectory) implements AutoCloseable {
        public void deleteLevel() throws IOException {
            if (!Files.exists(levelDirectory)) return;
            try (Stream<Path> paths = Files.walk(levelDirectory)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }

        @Override
        public void close() {}
    }
}
