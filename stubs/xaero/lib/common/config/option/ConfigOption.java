// Stand-in for Xaero's ConfigOption: a setting with its default, which a server may enforce if overridable.
package xaero.lib.common.config.option;

public class ConfigOption<T> {
    private final T defaultValue;
    private final boolean overridable;

    public ConfigOption(T defaultValue, boolean overridable) {
        this.defaultValue = defaultValue;
        this.overridable = overridable;
    }

    public T getDefaultValue() { return defaultValue; }
    public boolean isOverridable() { return overridable; }
}
