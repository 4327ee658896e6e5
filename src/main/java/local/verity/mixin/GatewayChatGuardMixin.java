/*
 * Cancels the mod's chat handler at its start whenever the chatting player has no authorized
 * server session, so only authorized players' chat reaches the handler's own logic.
 */
package local.verity.mixin;

import local.verity.gateway.ServerSessions;

import net.minecraftforge.event.ServerChatEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.event.ModEvents;

@Mixin(value = ModEvents.class, remap = false)
public class GatewayChatGuardMixin {

    /**
     * Skip chat handling for players without an authorized session.
     */
    @Inject(method = "onPlayerChat", at = @At("HEAD"), cancellable = true, remap = false)
    private static void allowed(ServerChatEvent event, CallbackInfo callback) {
        // Cancelling here skips the whole original handler body; the ServerChatEvent object itself
        // is left untouched by this code.
        if (!ServerSessions.authorized(event.getPlayer())) {
            callback.cancel();
        }
    }
}
