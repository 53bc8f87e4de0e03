/*
 * Registers with Mod Menu, which builds a PingSettingsScreen from the parent screen when the
 * settings screen is opened.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class PingModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return PingSettingsScreen::new;
    }
}
