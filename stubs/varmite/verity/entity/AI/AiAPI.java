// Stand-in for the companion's AiAPI. Its own speech services can't be had here, so the original
// recognition and playback only say so.
package varmite.verity.entity.AI;

import javax.sound.sampled.AudioFormat;

import net.minecraft.world.entity.player.Player;

import varmite.verity.Verity;
import varmite.verity.entity.custom.VerityEntity;

public final class AiAPI {
    public static volatile boolean cancelCurrentSpeech;

    public static String transcribeAudio(byte[] pcm, AudioFormat format) {
        Verity.LOGGER.warn("Built-in speech recognition is not available");
        return "";
    }

    public static void playTTS(String text, Player player, VerityEntity verity) {
        Verity.LOGGER.warn("Built-in speech synthesis is not available");
    }
}
