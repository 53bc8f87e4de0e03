/*
 * Checks the two map storages and their entry types on a real temporary folder. Listing returns
 * only real direct child folders of each storage root. Entry names are decoded or stripped for
 * display but keep the raw folder name for disk access. Deletion refuses any path that is not
 * exactly a real child folder of its root. A Xaero deletion also refuses when the linked minimap
 * folder is a symbolic link, and then nothing is removed.
 */
package com.calmevia.vanilla_client_enhancements.features.mapdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapDataStorageTest {
    @TempDir Path gameDir;

    @Test
    void onlyRealDirectChildFoldersAreEntries() throws IOException {
        DistantHorizonsStorage dh = new DistantHorizonsStorage(gameDir);
        XaeroMapStorage xaero = new XaeroMapStorage(gameDir);
        // A missing root gives an empty list, not an exception.
        assertEquals(List.of(), dh.getServerFolders());
        assertEquals(List.of(), xaero.getWorldFolders());

        Path outside = Files.createDirectories(gameDir.resolve("outside"));
        // Each root gets a folder with a nested child, a plain folder, a regular file and a
        // symbolic link that points outside the root.
        for (Path root : List.of(gameDir.resolve("Distant_Horizons_server_data"), gameDir.resolve("xaero/world-map"))) {
            Files.createDirectories(root.resolve("beta/nested"));
            Files.createDirectories(root.resolve("Alpha"));
            Files.writeString(root.resolve("notes.txt"), "not a folder");
            Files.createSymbolicLink(root.resolve("linked"), outside);
        }
        // "nested" is absent because only direct children count, and the file and the link are
        // skipped.
        assertEquals(List.of("Alpha", "beta"), dh.getServerFolders().stream().map(p -> p.getFileName().toString()).toList());
        assertEquals(List.of("Alpha", "beta"), xaero.getWorldFolders().stream().map(p -> p.getFileName().toString()).toList());
    }

    @Test
    void namesAreDecodedForDisplayButKeptRawOnDisk() {
        // Percent escapes and "+" are decoded for display only; folder() keeps the raw relative
        // path used for deletion.
        DistantHorizonsEntry encoded = DistantHorizonsEntry.from(Path.of("Caf%C3%A9+Server%3A25565"));
        assertEquals("Café Server:25565", encoded.displayName());
        assertEquals("Caf%C3%A9+Server%3A25565", encoded.folderName());
        assertEquals("Caf%C3%A9+Server%3A25565", encoded.folder().toString());
        // A lone "%" that cannot be decoded leaves the name as it is.
        assertEquals("100%", DistantHorizonsEntry.from(Path.of("100%")).displayName());
        // A name made only of escapes keeps its raw form, while in "a%0Ab" the escaped character
        // is dropped, leaving "ab".
        assertEquals("%0A%09", DistantHorizonsEntry.from(Path.of("%0A%09")).displayName());
        assertEquals("ab", DistantHorizonsEntry.from(Path.of("a%0Ab")).displayName());

        // The multiplayer prefix is matched without regard to case and removed for display.
        XaeroMapEntry server = XaeroMapEntry.from(Path.of("multiplayer_play.example.net"));
        assertEquals("play.example.net", server.displayName());
        assertEquals("screen.mvce.map_data.xaero.type.multiplayer", server.typeTranslationKey());
        // A bare prefix with nothing after it is not stripped, so the name is shown whole.
        assertEquals("Multiplayer_", XaeroMapEntry.from(Path.of("Multiplayer_")).displayName());
        assertEquals("screen.mvce.map_data.xaero.type.singleplayer",
                XaeroMapEntry.from(Path.of("New World")).typeTranslationKey());
    }

    @Test
    void deletionStaysInsideItsFolder() throws IOException {
        Path outside = Files.createDirectories(gameDir.resolve("outside/keep"));
        Path dhRoot = Files.createDirectories(gameDir.resolve("Distant_Horizons_server_data"));
        Path nested = Files.createDirectories(dhRoot.resolve("server/nested"));
        Files.createSymbolicLink(dhRoot.resolve("linked"), outside);
        DistantHorizonsStorage dh = new DistantHorizonsStorage(gameDir);
        // The targets are a folder outside the root, a grandchild, the root itself, a symbolic
        // link, and a path that climbs out through "..". Each one must throw.
        for (Path target : List.of(outside, nested, dhRoot, dhRoot.resolve("linked"), dhRoot.resolve("server/../../outside"))) {
            assertThrows(IOException.class, () -> dh.deleteServerFolder(target), target::toString);
        }
        assertTrue(Files.isDirectory(outside) && Files.isDirectory(nested));

        // A minimap folder that links elsewhere stops the deletion before anything is removed.
        Path world = Files.createDirectories(gameDir.resolve("xaero/world-map/World"));
        Files.createDirectories(gameDir.resolve("xaero/minimap"));
        Files.createSymbolicLink(gameDir.resolve("xaero/minimap/World"), outside);
        XaeroMapStorage xaero = new XaeroMapStorage(gameDir);
        // The minimap link is checked before anything is removed, so the world folder survives the
        // failed call.
        assertThrows(IOException.class, () -> xaero.deleteWorldFolder(world));
        assertThrows(IOException.class, () -> xaero.deleteWorldFolder(outside));
        assertTrue(Files.isDirectory(world) && Files.isDirectory(outside));

        dh.deleteServerFolder(dhRoot.resolve("server"));
        // Only the link is left in the root, and because the outside folder is still there, the
        // earlier refusals did not follow it.
        assertEquals(List.of(dhRoot.resolve("linked")), List.of(Files.list(dhRoot).toArray(Path[]::new)));
    }
}
