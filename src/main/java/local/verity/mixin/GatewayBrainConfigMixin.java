package local.verity.mixin;

import com.toast5.veritybrain.config.AiProvider;
import com.toast5.veritybrain.config.BrainConfig;

import local.verity.gateway.GatewayAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Every injector here runs at method head and only overrides the result while the gateway is
 * enabled; otherwise the original method body runs unchanged.
 */
@Mixin(value = BrainConfig.class, remap = false)
public class GatewayBrainConfigMixin {

    /**
     * Report a Gemini key as present while the gateway is enabled.
     */
    @Inject(method = "hasGeminiKey", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gateway$key(CallbackInfoReturnable<Boolean> callback) {
        if (GatewayAccess.enabled()) {
            callback.setReturnValue(true);
        }
    }

    /**
     * Select the Gemini provider while the gateway is enabled; TTS is intercepted separately in AiAPI.playTTS.
     */
    @Inject(method = "activeProvider", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gateway$provider(CallbackInfoReturnable<AiProvider> callback) {
        // Forcing GEMINI routes chat through GeminiChatService, where completeStreaming is
        // redirected to the gateway.
        if (GatewayAccess.enabled()) {
            callback.setReturnValue(AiProvider.GEMINI);
        }
    }
}
