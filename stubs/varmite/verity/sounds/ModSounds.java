// Stand-in for the companion mod's registered sounds.
package varmite.verity.sounds;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    public static final Supplier<SoundEvent> INTRODUCTION = SoundEvent::new;
}
