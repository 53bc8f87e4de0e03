// Stand-in for Minecraft's ClientLevel: the world the client is in. Sounds played in it go to the
// client's sound manager (which records them).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        this(OVERWORLD);
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(), source, volume,
                pitch, RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }
}
