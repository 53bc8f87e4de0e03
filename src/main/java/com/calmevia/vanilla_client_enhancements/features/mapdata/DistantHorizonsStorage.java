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

/**
 * Distant Horizons server data: one folder per server below
 * {@code <gameDirectory>/Distant_Horizons_server_data}, named as on disk (possibly URL encoded).
 */
final class DistantHorizonsStorage {
    static final String DIRECTORY_NAME = "Distant_Horizons_server_data";

    private final Path root;

    DistantHorizonsStorage(Path gameDirectory) {
        this.root = gameDirectory.toAbsolutePath().normalize().resolve(DIRECTORY_NAME).normalize();
    }

    List<Path> getServerFolders() throws IOException {
        if (!isRealDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(root)) {
            return children
                    .filter(DistantHorizonsStorage::isRealDirectory)
                    .map(path -> path.toAbsolutePath().normalize())
                    .sorted(Comparator.comparing((Path path) -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    void deleteServerFolder(Path serverFolder) throws IOException {
        Path target = serverFolder.toAbsolutePath().normalize();
        if (!isRealDirectory(root)) {
            throw new IOException("Distant Horizons " + DIRECTORY_NAME + " directory is missing or unsafe");
        }
        if (!root.equals(target.getParent()) || !isRealDirectory(target)) {
            throw new IOException("Refusing to delete a path outside the Distant Horizons " + DIRECTORY_NAME + " directory");
        }

        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override
            public @NonNull FileVisitResult visitFile(@NonNull Path file, @NonNull BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NonNull FileVisitResult postVisitDirectory(@NonNull Path directory, IOException error) throws IOException {
                if (error != null) {
                    throw error;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // Symbolic links are not followed, so a link to a directory does not count as one.
    private static boolean isRealDirectory(Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isDirectory();
        } catch (IOException ignored) {
            return false;
        }
    }
}
