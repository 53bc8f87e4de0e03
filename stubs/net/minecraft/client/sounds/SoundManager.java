// Stand-in for Minecraft's SoundManager: nothing is heard; the sounds played and stopped are recorded.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    public final List<SoundInstance> stopped = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void stop(SoundInstance sound) {
        stopped.add(sound);
    }

    public SoundEvent getSoundEvent(Identifier id) {
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElse(null);
    }

    public Collection<Identifier> getAvailableSounds() {
        return BuiltInRegistries.SOUND_EVENT.keySet();
    }
}
