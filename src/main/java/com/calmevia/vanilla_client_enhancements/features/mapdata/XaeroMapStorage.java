/*
 * Locates Xaero map data under the game directory and lets callers list and delete per-world
 * folders in the world-map area, together with the minimap folder of the same name. The
 * constructor resolves all three roots once as absolute, normalized paths. Every check goes
 * through isRealDirectory, which refuses symbolic links. getWorldFolders only reads.
 * deleteWorldFolder runs all of its checks before it calls deleteDirectory, so a refused request
 * leaves both trees untouched.
 */
package com.calmevia.vanilla_client_enhancements.features.mapdata;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;

final class XaeroMapStorage {
    static final String DIRECTORY_NAME = "xaero";
    static final String WORLDMAPS_DIRECTORY_NAME = "world-map";
    static final String MINIMAPS_DIRECTORY_NAME = "minimap";
    /**
     * Relative form of the world-map root, joined with a forward slash rather than the platform
     * separator.
     */
    static final String WORLDMAPS_RELATIVE_PATH = DIRECTORY_NAME + "/" + WORLDMAPS_DIRECTORY_NAME;

    private final Path root;
    private final Path worldMapsRoot;
    private final Path minimapsRoot;

    XaeroMapStorage(Path gameDirectory) {
        // Normalizing before and after resolve keeps the roots free of dot segments, which
        // validateDirectChild relies on when it compares parents with equals.
        this.root = gameDirectory.toAbsolutePath().normalize().resolve(DIRECTORY_NAME).normalize();
        this.worldMapsRoot = root.resolve(WORLDMAPS_DIRECTORY_NAME).normalize();
        this.minimapsRoot = root.resolve(MINIMAPS_DIRECTORY_NAME).normalize();
    }

    List<Path> getWorldFolders() throws IOException {
        // A missing root, or one that is a symbolic link, yields an empty list instead of an
        // exception.
        if (!isRealDirectory(root) || !isRealDirectory(worldMapsRoot)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(worldMapsRoot)) {
            return children
                    .filter(XaeroMapStorage::isRealDirectory)
                    .map(path -> path.toAbsolutePath().normalize())
                    .sorted(Comparator.comparing((Path path) -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    void deleteWorldFolder(Path worldFolder) throws IOException {
        Path worldMapTarget = worldFolder.toAbsolutePath().normalize();
        validateRootDirectory(root, DIRECTORY_NAME);
        validateRootDirectory(worldMapsRoot, WORLDMAPS_DIRECTORY_NAME);
        // The target was normalized first, so a path such as world-map/../minimap becomes the
        // minimap root; its parent is not the world-map root, so it is refused.
        validateDirectChild(worldMapsRoot, worldMapTarget, WORLDMAPS_DIRECTORY_NAME);

        // The minimap folder is matched by the world folder's name alone. A minimap entry that
        // exists but is a file or a link fails the check and aborts the call before anything is
        // deleted.
        Path minimapTarget = minimapsRoot.resolve(worldMapTarget.getFileName()).normalize();
        boolean deleteMinimapTarget = false;
        if (Files.exists(minimapsRoot, LinkOption.NOFOLLOW_LINKS)) {
            validateRootDirectory(minimapsRoot, MINIMAPS_DIRECTORY_NAME);
            if (Files.exists(minimapTarget, LinkOption.NOFOLLOW_LINKS)) {
                validateDirectChild(minimapsRoot, minimapTarget, MINIMAPS_DIRECTORY_NAME);
                deleteMinimapTarget = true;
            }
        }

        deleteDirectory(worldMapTarget);
        if (deleteMinimapTarget) {
            deleteDirectory(minimapTarget);
        }
    }

    /**
     * Deletes depth-first: files as they are visited, then each directory after its contents.
     * Links are not followed, so a link inside the tree is removed itself and its target is left
     * in place.
     */
    static void deleteDirectory(Path target) throws IOException {
        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override
            public @NonNull FileVisitResult visitFile(@NonNull Path file, @NonNull BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NonNull FileVisitResult postVisitDirectory(@NonNull Path directory, IOException error) throws IOException {
                // A failure while reading a directory's entries is rethrown, which stops the walk
                // and leaves that directory in place.
                if (error != null) {
                    throw error;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void validateRootDirectory(Path directory, String name) throws IOException {
        if (!isRealDirectory(directory)) {
            throw new IOException("Xaero " + name + " directory is missing or unsafe");
        }
    }

    private static void validateDirectChild(Path parent, Path target, String name) throws IOException {
        if (!parent.equals(target.getParent()) || !isRealDirectory(target)) {
            throw new IOException("Refusing to delete a path outside the Xaero " + name + " directory");
        }
    }

    static boolean isRealDirectory(Path path) {
        try {
            // NOFOLLOW_LINKS makes a link to a directory count as not a directory; missing paths
            // and read errors also give false.
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isDirectory();
        } catch (IOException ignored) {
            return false;
        }
    }
}
