/*
 * Takes over speech playback while the gateway is enabled. If the mod's TTS setting is on, the
 * text goes to RussianTts with the Verity entity as speaker, or the player when no entity is
 * given. The original playTTS is cancelled in every enabled case.
 */
package local.verity.mixin;

import local.verity.gateway.GatewayAccess;
import local.verity.speech.RussianTts;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.VerityConfig;
import varmite.verity.entity.AI.AiAPI;
import varmite.verity.entity.custom.VerityEntity;

@Mixin(value = AiAPI.class, remap = false, priority = 2000)
public class GatewayTtsMixin {

    /**
     * Speak through the gateway TTS instead of the original playback while the
     * gateway is enabled.
     */
    @Inject(method = "playTTS", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gateway$speech(String text, Player player, VerityEntity verity, CallbackInfo callback) {
        if (!GatewayAccess.enabled()) {
            return;
        }
        if (VerityConfig.USE_TTS.get()) {
            // RussianTts.speak itself returns without work on blank or null text or a null
            // speaker.
            RussianTts.speak(text, verity == null ? player : verity);
        }
        // Cancellation also happens when TTS is switched off, so with the gateway enabled the
        // original playback never runs even though nothing is spoken.
        callback.cancel();
    }
}
