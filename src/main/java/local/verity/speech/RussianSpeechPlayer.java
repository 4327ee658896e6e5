/*
 * Plays WAV bytes as a positional sound that follows a speaking entity. play moves the work onto
 * the client thread through execute, drops requests that its supplier marks stale, stops previous
 * speech with interrupt and starts a new SpeechSound kept in current. SpeechSound accepts only
 * mono little-endian signed 16-bit PCM between 8 and 48 kHz and decodes the bytes again in
 * getStream. Each m_7788_ call makes it follow the speaker and set a VerityEntity's
 * clientIsTalking flag, until a shared cancel flag, the speaker's m_213877_ check or its tick
 * budget ends it.
 */
package local.verity.speech;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.entity.Entity;

import varmite.verity.Verity;
import varmite.verity.entity.AI.AiAPI;
import varmite.verity.entity.custom.VerityEntity;
import varmite.verity.sounds.ModSounds;

public final class RussianSpeechPlayer {

    /**
     * Written by play's queued task and by interrupt; the shown callers of interrupt also run it
     * through execute, so the field is reached from the same executor.
     */
    private static SpeechSound current;

    public static void play(byte[] wav, Entity entity) {
        play(wav, entity, () -> true);
    }

    /**
     * currentRequest lets the caller veto playback late; the two-argument overload passes a
     * supplier that always allows it. A null entity returns before anything is queued.
     */
    public static void play(byte[] wav, Entity entity, BooleanSupplier currentRequest) {
        if (entity == null) {
            return;
        }
        // play returns at once; the veto check and sound creation happen only when the queued task
        // runs.
        Minecraft.m_91087_().execute(() -> {
            // Skip requests that became obsolete before reaching the client thread.
            if (!currentRequest.getAsBoolean()) {
                return;
            }
            try {
                // Stopping the previous sound first keeps at most one speech active; if
                // construction then throws, current stays null because interrupt already cleared
                // it.
                interrupt();
                current = new SpeechSound(entity, wav);
                Minecraft.m_91087_().m_91106_().m_120367_(current);
            } catch (Exception exception) {
                // WAV parsing errors and the format rejection are only logged as warnings.
                Verity.LOGGER.warn("Cannot play Russian speech: {}", exception.toString());
            }
        });
    }

    public static void interrupt() {
        if (current != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            // The flag is cleared here directly, without waiting for the stopped sound's own
            // m_7788_ to clear it.
            if (current.speaker instanceof VerityEntity verity) {
                verity.clientIsTalking = false;
            }
            current = null;
        }
    }

    /**
     * One instance per utterance, holding the speaker and the WAV bytes; ticks counts m_7788_
     * calls against durationTicks.
     */
    private static final class SpeechSound extends AbstractTickableSoundInstance {

        final Entity speaker;
        final byte[] wav;
        int ticks;
        final int durationTicks;

        SpeechSound(Entity speaker, byte[] wav) throws Exception {
            // The superclass needs a sound event, but getStream ignores its arguments and always
            // decodes wav.
            super(ModSounds.INTRODUCTION.get(), SoundSource.VOICE, RandomSource.m_216327_());
            this.speaker = speaker;
            this.wav = wav;
            try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
                AudioFormat format = stream.getFormat();
                // Any other layout is rejected before playback, for example stereo, big-endian or
                // 8-bit data, or a 96 kHz rate.
                if (!format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                        || format.getSampleSizeInBits() != 16
                        || format.getChannels() != 1
                        || format.isBigEndian()
                        || format.getSampleRate() < 8_000
                        || format.getSampleRate() > 48_000) {
                    throw new IOException("Expected mono PCM16 WAV");
                }
                // Duration in seconds times 20 plus 20 spare ticks, capped at 4,820: a 3 s clip at
                // 24 kHz has 72,000 frames, so 3.0 × 20 = 60, ceil 60, plus 20 = 80 ticks; the cap
                // equals 240 s of audio.
                durationTicks = Math.min(4_820,
                        (int) Math.ceil((stream.getFrameLength() / format.getFrameRate()) * 20) + 20);
            }
            // Fixed values are set before updatePosition copies the speaker's three coordinates
            // into the instance; m_7788_ repeats that copy on each call while playing.
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            updatePosition();
        }

        @Override
        public WeighedSoundEvents m_6775_(SoundManager manager) {
            // The event resolved by the superclass is returned unchanged while the stored sound is
            // replaced by one named verity:server_speech.
            WeighedSoundEvents resolved = super.m_6775_(manager);
            this.f_119570_ = new Sound(
                    "verity:server_speech",
                    ConstantFloat.m_146458_(1.0F), ConstantFloat.m_146458_(1.0F),
                    1, Sound.Type.FILE, true, false, 32);
            return resolved;
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
            try {
                // A fresh stream is opened from the same bytes on each call, since the
                // constructor's validating stream is already closed; the returned AudioStream owns
                // it and closes it in close.
                AudioInputStream input = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
                return CompletableFuture.completedFuture(new AudioStream() {
                    @Override
                    public AudioFormat m_6206_() {
                        return input.getFormat();
                    }

                    @Override
                    public ByteBuffer m_7118_(int size) throws IOException {
                        // Reads at most 256 KiB per call even if more is asked for; at the end of
                        // the data readNBytes yields an empty array and so a zero-length buffer.
                        byte[] bytes = input.readNBytes(Math.min(size, 256 * 1024));
                        // Bytes are copied unchanged into a native-order direct buffer and flipped
                        // so that they are read from position zero.
                        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
                        buffer.put(bytes).flip();
                        return buffer;
                    }

                    @Override
                    public void close() throws IOException {
                        input.close();
                    }
                });
            } catch (Exception exception) {
                // Setup failures come back as a failed future instead of being thrown to the
                // caller.
                return CompletableFuture.failedFuture(exception);
            }
        }

        private void updatePosition() {
            this.f_119575_ = speaker.m_20185_();
            this.f_119576_ = speaker.m_20188_();
            this.f_119577_ = speaker.m_20189_();
        }

        @Override
        public void m_7788_() {
            // Because || short-circuits, ticks only advances while the cancel flag is false and
            // the speaker passes the m_213877_ check; AiAPI.cancelCurrentSpeech is set by
            // RussianTts.clearQueue.
            if (AiAPI.cancelCurrentSpeech || speaker.m_213877_() || ++ticks > durationTicks) {
                this.m_119609_();
                if (speaker instanceof VerityEntity verity) {
                    verity.clientIsTalking = false;
                }
            } else {
                updatePosition();
                // The flag is set again on every call, so a VerityEntity reads as talking for the
                // whole clip.
                if (speaker instanceof VerityEntity verity) {
                    verity.clientIsTalking = true;
                }
            }
        }
    }
}
