// Stand-in for the game's SoundManager, with no audio device: a streamed sound is read to its end and
// reported, and a tickable sound is ticked each client tick until it stops.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<TickableSoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance instance) {
        instance.m_6775_(this);
        Sound sound = instance.getSound();
        if (sound.stream()) {
            // The game feeds a stream to its audio channel bit by bit while the sound plays; here
            // the whole stream is read at once on the caller's thread, and join blocks until it is
            // open.
            try (AudioStream stream = instance.getStream(new SoundBufferLibrary(), sound, false).join()) {
                long bytes = 0;
                for (ByteBuffer chunk; (chunk = stream.m_7118_(65536)).hasRemaining(); ) bytes += chunk.remaining();
                System.out.println("[Sound] playing " + sound.location() + ": " + stream.m_6206_() + ", " + bytes + " bytes");
            } catch (Exception e) {
                System.out.println("[Sound] cannot stream " + sound.location() + ": " + e);
                return;
            }
        }
        if (instance instanceof TickableSoundInstance tickable) playing.add(tickable);
    }

    public void m_120399_(SoundInstance instance) {
        if (playing.remove(instance)) System.out.println("[Sound] stopped");
    }

    public void tick() {
        playing.removeIf(sound -> {
            if (!sound.m_7801_()) sound.m_7788_();
            if (sound.m_7801_()) System.out.println("[Sound] finished");
            return sound.m_7801_();
        });
    }
}
