/*
 * Treats a displayed map as live when it has a name and is either being recorded or is the
 * player's own map.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

final class WorldMapPingVisibility {
    private WorldMapPingVisibility() {}

    static boolean isLiveMap(String displayedMap, boolean recordingCurrentLevel, String playerMap) {
        return displayedMap != null && (recordingCurrentLevel || displayedMap.equals(playerMap));
    }
}
