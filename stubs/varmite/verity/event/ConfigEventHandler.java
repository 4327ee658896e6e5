// Stand-in for the companion's config reload handler.
package varmite.verity.event;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import varmite.verity.Verity;

@Mod.EventBusSubscriber(modid = "verity")
public final class ConfigEventHandler {
    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        Verity.LOGGER.info("Verity reloaded its config");
    }
}
