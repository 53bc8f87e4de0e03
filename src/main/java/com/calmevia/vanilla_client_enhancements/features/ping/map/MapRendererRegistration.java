/*
 * Adds a renderer to a handler once per distinct handler instance; null or unchanged handlers are
 * skipped.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import java.util.function.Consumer;

final class MapRendererRegistration<T> {
    private T installed;

    void update(T current, Consumer<T> add) {
        if (current == null || current == installed) return;
        add.accept(current);
        installed = current;
    }
}
