/*
 * Stops the mod's config-reload handler at its start when the game runs as a dedicated server; on
 * the client distribution the handler runs as usual.
 */
package local.verity.mixin;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.event.ConfigEventHandler;

@Mixin(value = ConfigEventHandler.class, remap = false)
public class GatewayServerConfigMixin {

    /**
     * Skip config reload handling on a dedicated server.
     */
    @Inject(method = "onConfigReload", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noClientReloadOnServer(ModConfigEvent.Reloading event, CallbackInfo callback) {
        // Only the dedicated-server distribution is cancelled, so an integrated server running
        // inside a client still goes through the original reload handling.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            callback.cancel();
        }
    }
}
