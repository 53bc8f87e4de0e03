/*
 * Per-renderer state shared by the minimap renderer, reader and provider: the dimension set in
 * preRender and an iterator over that dimension's pings from PingFeature, or none when the
 * dimension is null.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import com.calmevia.vanilla_client_enhancements.features.ping.ActivePing;
import com.calmevia.vanilla_client_enhancements.features.ping.PingFeature;

import java.util.Iterator;
import java.util.List;

final class PingMapContext {
    String dimension;
    /**
     * Starts empty, so hasNext is false before any begin.
     */
    Iterator<ActivePing> iterator = List.<ActivePing>of().iterator();

    void begin() {
        iterator = (dimension == null
                ? List.<ActivePing>of()
                : PingFeature.mapPings(dimension)).iterator();
    }

    void end() {
        iterator = List.<ActivePing>of().iterator();
    }
}
