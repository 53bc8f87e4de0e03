/*
 * Describes one saved map folder, deriving from its name whether it is multiplayer and a shorter
 * display name; typeTranslationKey picks its label by that flag.
 */
package com.calmevia.vanilla_client_enhancements.features.mapdata;

import java.nio.file.Path;

record XaeroMapEntry(Path folder, String folderName, String displayName, boolean multiplayer)
implements MapDataEntry {
    private static final String MULTIPLAYER_PREFIX = "Multiplayer_";

    static XaeroMapEntry from(Path folder) {
        String folderName = folder.getFileName().toString();
        // The prefix check ignores case, so "multiplayer_example" is multiplayer with display name
        // "example"; a folder named just the prefix falls back to its full name.
        boolean multiplayer = folderName.regionMatches(true, 0, MULTIPLAYER_PREFIX, 0, MULTIPLAYER_PREFIX.length());
        String displayName = multiplayer ? folderName.substring(MULTIPLAYER_PREFIX.length()) : folderName;
        if (displayName.isBlank()) displayName = folderName;

        return new XaeroMapEntry(folder, folderName, displayName, multiplayer);
    }

    @Override
    public String typeTranslationKey() {
        return this.multiplayer
                ? "screen.mvce.map_data.xaero.type.multiplayer"
                : "screen.mvce.map_data.xaero.type.singleplayer";
    }
}
