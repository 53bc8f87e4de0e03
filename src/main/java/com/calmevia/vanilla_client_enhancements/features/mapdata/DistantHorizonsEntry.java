package com.calmevia.vanilla_client_enhancements.features.mapdata;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * One Distant Horizons folder below {@code Distant_Horizons_server_data}.
 *
 * <p>Folder names may be URL encoded. The code therefore keeps {@code folderName} as the real
 * on-disk value and derives a readable display name when the encoded name can be decoded safely.
 *
 * @param folder real DH data folder that may be deleted by the user
 * @param folderName exact name of {@code folder}, including any URL encoding
 * @param displayName best-effort readable decoded text for list rows, search, and confirmation
 *     dialogs
 */
record DistantHorizonsEntry(Path folder, String folderName, String displayName)
implements MapDataEntry {
    /**
     * Converts a DH folder discovered during a refresh into UI/model state.
     *
     * @param folder a direct child of {@code <gameDirectory>/Distant_Horizons_server_data}
     * @return entry retaining the exact filesystem path and a best-effort display name
     */
    static DistantHorizonsEntry from(Path folder) {
        String folderName = folder.getFileName().toString();
        return new DistantHorizonsEntry(folder, folderName, decodeDisplayName(folderName));
    }

    @Override
    public String detailsName() {
        return displayName;
    }

    @Override
    public String typeTranslationKey() {
        return "screen.mvce.map_data.distant_horizons.type.server_data";
    }

    /**
     * Decodes URL-encoded folder names for readability. Invalid encodings or names that become
     * blank fall back to the raw folder name.
     *
     * @param folderName exact one-level directory name under Distant Horizons server data
     * @return readable single-line text, or {@code folderName} when decoding fails
     */
    private static String decodeDisplayName(String folderName) {
        try {
            String decoded = URLDecoder.decode(folderName, StandardCharsets.UTF_8);
            // Drop control characters so the name renders as plain single-line text.
            StringBuilder safe = new StringBuilder(decoded.length());
            decoded.codePoints()
                    .forEach(
                            codePoint -> {
                                if (!Character.isISOControl(codePoint)) {
                                    safe.appendCodePoint(codePoint);
                                }
                            });
            String displayName = safe.toString().strip();
            return displayName.isBlank() ? folderName : displayName;
        } catch (IllegalArgumentException ignored) {
            return folderName;
        }
    }
}
