package com.calmevia.vanilla_client_enhancements.features.mapdata;

import java.nio.file.Path;

/**
 * Immutable UI and identity state for one map-data save folder, either a Xaero world-map folder
 * or a Distant Horizons server-data folder.
 */
interface MapDataEntry {
    /** Directory that is removed when the entry is deleted. */
    Path folder();

    /** One-level folder name on disk. */
    String folderName();

    /** Reader-facing display text. */
    String displayName();

    /** Detail shown under {@link #displayName()}; defaults to the on-disk folder name. */
    default String detailsName() {
        return folderName();
    }

    /** Translatable type/source label, for example singleplayer versus multiplayer. */
    String typeTranslationKey();
}
