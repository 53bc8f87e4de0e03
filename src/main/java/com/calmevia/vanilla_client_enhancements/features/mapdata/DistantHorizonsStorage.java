/*
 * Lists and deletes the per-server folders of Distant Horizons data under the game directory,
 * using XaeroMapStorage's directory check and recursive delete. The root is fixed once in
 * absolute, normalised form. Deletion is refused for anything except a direct child folder of that
 * root that passes the same check.
 */
package com.calmevia.vanilla_client_enhancements.features.mapdata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Distant Horizons server data (links are not followed, as in {@link XaeroMapStorage}): one folder per server below
 * {@code <gameDirectory>/Distant_Horizons_server_data}, named as on disk (possibly URL encoded).
 */
final class DistantHorizonsStorage {
    static final String DIRECTORY_NAME = "Distant_Horizons_server_data";

    private final Path root;

    DistantHorizonsStorage(Path gameDirectory) {
        // Absolute and normalised so the parent comparison in deleteServerFolder matches paths
        // given in any form.
        this.root = gameDirectory.toAbsolutePath().normalize().resolve(DIRECTORY_NAME).normalize();
    }

    List<Path> getServerFolders() throws IOException {
        // No root folder, or one that fails the check, means no servers rather than an error.
        if (!XaeroMapStorage.isRealDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(root)) {
            return children
                    .filter(XaeroMapStorage::isRealDirectory)
                    .map(path -> path.toAbsolutePath().normalize())
                    .sorted(Comparator.comparing((Path path) -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    void deleteServerFolder(Path serverFolder) throws IOException {
        Path target = serverFolder.toAbsolutePath().normalize();
        if (!XaeroMapStorage.isRealDirectory(root)) {
            throw new IOException("Distant Horizons " + DIRECTORY_NAME + " directory is missing or unsafe");
        }
        // Only direct children are allowed: root/a/b has parent root/a and is refused, as is the
        // root itself.
        if (!root.equals(target.getParent()) || !XaeroMapStorage.isRealDirectory(target)) {
            throw new IOException("Refusing to delete a path outside the Distant Horizons " + DIRECTORY_NAME + " directory");
        }

        XaeroMapStorage.deleteDirectory(target);
    }
}
