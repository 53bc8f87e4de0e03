/*
 * Contract for map integrations: optional setup that receives the ping key, plus a required tick.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import net.minecraft.client.KeyMapping;

public interface PingMapIntegration {
    default void initialize(KeyMapping pingKey) {
    }

    void tick();
}
