/*
 * Plays a one-off preview of the configured ping sound for the listener, remembering the playing
 * instance and its manager so a later preview or stop() can cut it off.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.calmevia.vanilla_client_enhancements.config.PingSoundOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class PingSoundPreview {
    private SoundManager manager;
    private SoundInstance sound;

    void playSaved(Minecraft client, boolean retracted) {
        // The candidate test accepts an id only if the client's sound manager has a sound event
        // registered under it.
        String id = PingSounds.resolveId(ClientConfig.pingSound(retracted), PingSounds.defaultId(retracted),
                candidate -> client.getSoundManager().getSoundEvent(Identifier.parse(candidate)) != null);
        play(client, id, ClientConfig.pingSoundOptions(retracted));
    }

    void play(Minecraft client, String id, PingSoundOptions options) {
        // Stopping first means starting a new preview always cuts off the previous one.
        stop();
        manager = client.getSoundManager();
        // An unknown id returns here with no sound held, so a later stop() does nothing.
        if (manager.getSoundEvent(Identifier.parse(id)) == null) return;
        RandomSource random = RandomSource.create();
        // Non-looping, no delay, no attenuation and relative at 0,0,0, so it plays at full volume
        // at the listener; pitch comes from the options sampled with one random float.
        sound = new SimpleSoundInstance(Identifier.parse(id), SoundSource.PLAYERS,
                options.volume(), options.sampledPitch(random.nextFloat()), random,
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        manager.play(sound);
    }

    void stop() {
        if (sound != null && manager != null) manager.stop(sound);
        sound = null;
        manager = null;
    }
}
