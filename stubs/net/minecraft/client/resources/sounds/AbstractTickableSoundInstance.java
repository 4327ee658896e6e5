// Stand-in for the game's AbstractSoundInstance and AbstractTickableSoundInstance in one class.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance implements TickableSoundInstance {
    protected Sound f_119570_;
    protected float f_119573_, f_119574_;
    protected double f_119575_, f_119576_, f_119577_;
    protected SoundInstance.Attenuation f_119580_;
    private boolean stopped;

    /**
     * Unlike vanilla, the event, source and random are dropped, not kept.
     */
    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {}

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) { return new WeighedSoundEvents(); }

    @Override
    public Sound getSound() { return f_119570_; }

    @Override
    public boolean m_7801_() { return stopped; }

    protected final void m_119609_() { stopped = true; }
}
