/*
 * Builds integrations for whichever Xaero world map and minimap mods are loaded, gives each one
 * the ping key, and ticks each one at the end of every client tick. Every integration is wrapped
 * so that a linkage or runtime error in tick disables it after a single warning, instead of
 * propagating out of the tick callback.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;

import org.slf4j.LoggerFactory;

public final class XaeroPingMaps {
    private XaeroPingMaps() {}

    public static void initialize(KeyMapping pingKey) {
        // The loader's isModLoaded check is passed in as a predicate, so create can also be called
        // with any test of mod ids.
        List<PingMapIntegration> integrations = create(FabricLoader.getInstance()::isModLoaded);
        integrations.forEach(integration -> integration.initialize(pingKey));
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            integrations.forEach(PingMapIntegration::tick));
    }

    public static List<PingMapIntegration> create(Predicate<String> loaded) {
        List<PingMapIntegration> integrations = new ArrayList<>();
        if (loaded.test("xaeroworldmap")) {
            // The world map integration is told whether the minimap is also loaded, because that
            // changes how it resolves waypoint options.
            integrations.add(guard(new WorldMapPingIntegration(
                loaded.test("xaerominimap"))));
        }
        if (loaded.test("xaerominimap")) {
            integrations.add(guard(new MinimapPingIntegration()));
        }
        // An immutable copy, so the list the tick callback iterates can't change.
        return List.copyOf(integrations);
    }

    private static PingMapIntegration guard(PingMapIntegration integration) {
        return new PingMapIntegration() {
            private boolean failed;

            @Override
            public void initialize(KeyMapping pingKey) {
                integration.initialize(pingKey);
            }

            @Override
            public void tick() {
                // Once an integration has failed, every later tick returns at once; only tick is
                // guarded, and initialize calls straight through.
                if (failed) return;
                try {
                    integration.tick();
                } catch (LinkageError | RuntimeException error) {
                    failed = true;
                    LoggerFactory.getLogger(XaeroPingMaps.class).warn(
                        "Disabled optional ping integration {} after API initialization failure",
                        integration.getClass().getSimpleName(),
                        error);
                }
            }
        };
    }
}
