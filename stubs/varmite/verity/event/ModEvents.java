// Stand-in for the companion's game event handlers: a chat line is answered by the companion's brain.
package varmite.verity.event;

import com.toast5.veritybrain.gemini.GeminiChatService;

import java.util.List;

import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import varmite.verity.Verity;

@Mod.EventBusSubscriber(modid = "verity")
public final class ModEvents {
    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        String name = event.getPlayer().m_36316_().getName();
        Verity.LOGGER.info("<{}> {}", name, event.getRawText());
        try {
            String answer = GeminiChatService.completeStreaming("You are Verity, a companion in Minecraft.", List.of(),
                    name + ": " + event.getRawText(), null, null);
            Verity.LOGGER.info("Verity answers {}: {}", name, answer);
        } catch (Exception e) {
            Verity.LOGGER.warn("Verity cannot answer {}: {}", name, e.toString());
        }
    }
}
