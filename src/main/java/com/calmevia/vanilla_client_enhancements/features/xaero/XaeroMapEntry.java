/*
 * Builds a record for a map folder from its path, holding the folder, its name, a display label
 * and a multiplayer flag that selects one of two translation keys.
 */
package com.calmevia.vanilla_client_enhancements.features.xaero;

import java.nio.file.Path;

record XaeroMapEntry(Path folder, String folderName, String displayName, boolean multiplayer) {
    private static final String MULTIPLAYER_PREFIX = "Multiplayer_";

    static XaeroMapEntry from(Path folder) {
        String folderName = folder.getFileName().toString();
        // Case-insensitive, so "multiplayer_" also matches.
        boolean multiplayer = folderName.regionMatches(true, 0, MULTIPLAYER_PREFIX, 0, MULTIPLAYER_PREFIX.length());
        String displayName = multiplayer ? folderName.substring(MULTIPLAYER_PREFIX.length()) : folderName;
        // A folder named only the prefix would give an empty label.
        if (displayName.isBlank()) {
            displayName = folderName;
        }
        return new XaeroMapEntry(folder, folderName, displayName, multiplayer);
    }

    String typeTranslationKey() {
        return multiplayer
                ? "screen.mvce.xaero.type.multiplayer"
                : "screen.mvce.xaero.type.singleplayer";
    }
}
