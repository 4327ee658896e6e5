// Stand-in for the game's SoundInstance, with Forge's getStream.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;

public interface SoundInstance {
    /**
     * Only LINEAR exists here; the game's enum also has NONE.
     */
    enum Attenuation { LINEAR }

    WeighedSoundEvents m_6775_(SoundManager manager);

    Sound getSound();

    CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping);
}
