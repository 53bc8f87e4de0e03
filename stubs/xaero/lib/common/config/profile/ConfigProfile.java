// Stand-in for Xaero's ConfigProfile: a named set of the player's setting values, and the settings for
// which it ignores what the server enforces.
package xaero.lib.common.config.profile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import xaero.lib.common.config.option.ConfigOption;

public class ConfigProfile {
    public final Map<ConfigOption<?>, Object> values = new HashMap<>();
    public final Set<ConfigOption<?>> ignoredServerEnforcement = new HashSet<>();
}
