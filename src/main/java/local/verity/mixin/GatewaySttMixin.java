/*
 * Replaces audio transcription while the gateway is enabled: the raw PCM bytes and their format go
 * straight to GatewayStt.transcribe, and its string becomes the method's result. When disabled,
 * the original transcription runs.
 */
package local.verity.mixin;

import javax.sound.sampled.AudioFormat;

import local.verity.gateway.GatewayAccess;
import local.verity.gateway.GatewayStt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.AI.AiAPI;

@Mixin(value = AiAPI.class, remap = false, priority = 2000)
public class GatewaySttMixin {

    /**
     * Transcribe audio through the gateway while it is enabled.
     */
    @Inject(method = "transcribeAudio", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gateway$recognize(byte[] pcm, AudioFormat format, CallbackInfoReturnable<String> callback) {
        if (GatewayAccess.enabled()) {
            // Setting a return value on the cancellable callback ends the original method here, so
            // callers get exactly what GatewayStt returns.
            callback.setReturnValue(GatewayStt.transcribe(pcm, format));
        }
    }
}
