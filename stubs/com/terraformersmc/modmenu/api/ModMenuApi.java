// Stand-in for Mod Menu's ModMenuApi: the `modmenu` entry point; Mod Menu asks it for the config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
