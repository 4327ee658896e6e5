/*
 * Replaces the streaming Gemini completion with a single gateway call while the gateway is
 * enabled. It builds the request body with the service's own builder through GeminiRequestInvoker
 * and appends a fixed language instruction to the system prompt. It sends the body with
 * GatewayText.generate, feeds the finished reply once to the speech callback, then returns it as
 * the method's result. When the gateway is disabled, the original streaming method runs unchanged.
 */
package local.verity.mixin;

import com.google.gson.JsonObject;
import com.toast5.veritybrain.gemini.GeminiChatService;
import com.toast5.veritybrain.gemini.PartialVerityJson;

import java.util.List;
import java.util.function.Consumer;

import local.verity.gateway.GatewayAccess;
import local.verity.gateway.GatewayText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GeminiChatService.class, remap = false, priority = 2000)
public class GatewayGeminiMixin {

    /**
     * Route streaming completions through the gateway and pass the full result
     * to the speech callback.
     */
    @Inject(method = "completeStreaming", at = @At("HEAD"), cancellable = true, remap = false)
    private static void gateway$complete(
            String system,
            List<GeminiChatService.ChatMessage> history,
            String user,
            byte[] image,
            Consumer<PartialVerityJson.SpeakablePartial> speech,
            CallbackInfoReturnable<String> callback) throws Exception {
        if (!GatewayAccess.enabled()) {
            return;
        }
        // A null system prompt becomes empty, so the appended instruction, starting with a
        // newline, is then the whole system text.
        JsonObject body = GeminiRequestInvoker.gateway$buildRequest(
                (system == null ? "" : system)
                        + "\nReply in Russian. Use masculine grammatical forms when referring to yourself.",
                history,
                user,
                image
        );
        // Any exception from the gateway call propagates out of the injected method, since it
        // declares throws Exception.
        String result = GatewayText.generate(body);
        if (speech != null) {
            try {
                // The speech consumer receives at most one partial, parsed from the complete text
                // rather than from streamed pieces; if observe finds nothing, speech is never
                // called.
                new PartialVerityJson().observe(result).ifPresent(speech);
            } catch (Exception exception) {
                // Callback failures are logged by class name only and swallowed, so the completion
                // result is still returned.
                System.err.println("[Verity Gateway] Speech callback failed: " + exception.getClass().getSimpleName());
            }
        }
        callback.setReturnValue(result);
    }
}
