/*
 * Acts as the Fabric client entry point. It loads the client config and then initializes each
 * feature in a fixed order, logging once when all have run.
 */
package com.calmevia.vanilla_client_enhancements;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.calmevia.vanilla_client_enhancements.features.challenges.MccUiClient;
import com.calmevia.vanilla_client_enhancements.features.mapdata.MapDataManagementFeature;
import com.calmevia.vanilla_client_enhancements.features.ping.PingFeature;
import com.calmevia.vanilla_client_enhancements.fixes.window.WindowFix;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main implements ClientModInitializer {
    public static final String MOD_ID = "mvce";
    /**
     * Registered when the class is initialized, under the mvce:general identifier.
     */
    public static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category
            .register(Identifier.fromNamespaceAndPath(MOD_ID, "general"));
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    @Override
    public void onInitializeClient() {
        // Loaded before any feature initializes.
        ClientConfig.load();
        MapDataManagementFeature.initialize();
        PingFeature.initialize();
        MccUiClient.initialize();
        WindowFix.initialize();
        LOGGER.info("Mosaik Vanilla Client Enhancements loaded.");
    }
}
