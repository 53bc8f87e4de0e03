// Stand-in for Xaero's ClientConfigManager: the current profile's setting values and those the server
// enforces. A setting's effective value is the server's (where overridable and not ignored), else the
// profile's, else its default.
package xaero.lib.client.config;

import java.util.HashMap;
import java.util.Map;

import xaero.lib.common.config.option.ConfigOption;
import xaero.lib.common.config.profile.ConfigProfile;

public class ClientConfigManager {
    private final ConfigProfile currentProfile = new ConfigProfile();
    private final ServerSynced serverSynced = new ServerSynced();

    public ConfigProfile getCurrentProfile() {
        return currentProfile;
    }

    public ServerSynced getServerSynced() {
        return serverSynced;
    }

    @SuppressWarnings("unchecked")
    public <T> T getRaw(ConfigProfile profile, ConfigOption<T> option) {
        return (T) profile.values.get(option);
    }

    public boolean shouldIgnoreServerEnforcement(ConfigProfile profile, ConfigOption<?> option) {
        return profile.ignoredServerEnforcement.contains(option);
    }

    public <T> T getEffective(ConfigOption<T> option) {
        T server = option.isOverridable() && !shouldIgnoreServerEnforcement(currentProfile, option)
                ? serverSynced.getEffective(option) : null;
        T raw = getRaw(currentProfile, option);
        return server != null ? server : raw != null ? raw : option.getDefaultValue();
    }

    /** The values the server sent; a setting it does not enforce has none. */
    public static class ServerSynced {
        public final Map<ConfigOption<?>, Object> values = new HashMap<>();

        @SuppressWarnings("unchecked")
        public <T> T getEffective(ConfigOption<T> option) {
            return (T) values.get(option);
        }
    }
}
