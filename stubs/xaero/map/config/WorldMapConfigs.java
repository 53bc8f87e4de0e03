// Stand-in for Xaero's World Map configs: their client config manager.
package xaero.map.config;

import xaero.lib.client.config.ClientConfigManager;

public class WorldMapConfigs {
    private final ClientConfigManager clientConfigManager = new ClientConfigManager();

    public ClientConfigManager getClientConfigManager() {
        return clientConfigManager;
    }
}
