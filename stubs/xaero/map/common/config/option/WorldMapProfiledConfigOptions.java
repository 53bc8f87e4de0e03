// Stand-in for Xaero's WorldMapProfiledConfigOptions: the World Map's waypoint settings.
package xaero.map.common.config.option;

import xaero.lib.common.config.option.ConfigOption;

public final class WorldMapProfiledConfigOptions {
    public static final ConfigOption<Boolean> WAYPOINTS = new ConfigOption<>(true, true);
    public static final ConfigOption<Boolean> RENDER_WAYPOINTS = new ConfigOption<>(true, true);

    private WorldMapProfiledConfigOptions() {}
}
