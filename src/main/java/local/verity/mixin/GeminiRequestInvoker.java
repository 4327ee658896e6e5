/*
 * Exposes GeminiChatService's request-body builder to the gateway mixin through a Mixin invoker,
 * so gateway requests have the same shape as the service's own.
 */
package local.verity.mixin;

import com.google.gson.JsonObject;
import com.toast5.veritybrain.gemini.GeminiChatService;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = GeminiChatService.class, remap = false)
public interface GeminiRequestInvoker {

    /**
     * Exposes the request body builder of GeminiChatService.
     */
    @Invoker("buildRequestBody")
    static JsonObject gateway$buildRequest(
            String system,
            List<GeminiChatService.ChatMessage> history,
            String user,
            byte[] image) {
        // When Mixin applies this interface it replaces this body with a call to buildRequestBody;
        // the throw is reached only if that never happened.
        throw new AssertionError("Mixin invoker not transformed");
    }
}
