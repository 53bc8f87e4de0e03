// Stand-in for Fabric API's LevelExtractionEvents: called when the level's state for a frame is extracted.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelExtractionEvents {
    public static final Event<EndExtraction> END_EXTRACTION = Event.create(listeners -> context -> {
        for (EndExtraction listener : listeners) listener.endExtraction(context);
    });

    private LevelExtractionEvents() {}

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(LevelExtractionContext context);
    }
}
