// Stand-in for Minecraft's SimpleSoundInstance: a sound with its id, source, volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Keeps only the id, source, volume, pitch and position. The random source, looping flag, delay,
 * attenuation and relative flag are dropped, unlike Minecraft's class, which stores them.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    public final double x;
    public final double y;
    public final double z;

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch,
                               RandomSource random, boolean looping, int delay, Attenuation attenuation,
                               double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.value().location(), SoundSource.UI, 0.25F, pitch,
                RandomSource.create(), false, 0, Attenuation.NONE, 0, 0, 0, true);
    }

    @Override public Identifier getIdentifier() { return location; }
    @Override public SoundSource getSource() { return source; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }

    @Override
    public String toString() {
        return location + " volume " + volume + " pitch " + pitch;
    }
}
