package local.verity.gateway;

import local.verity.speech.RussianSpeechPlayer;
import local.verity.speech.RussianTts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "verity_gateway", value = Dist.CLIENT)
public final class ClientSessions {
    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clearing before sending Hello cancels requests tied to the previous server before a new
        // lease can arrive.
        GatewayAccess.clear();
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Hello goes only to servers that have this channel, so servers without the mod receive no
        // unknown packet.
        if (connection != null && SessionNetwork.CHANNEL.isRemotePresent(connection.m_104910_()))
            SessionNetwork.CHANNEL.sendToServer(new SessionNetwork.Hello());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        GatewayAccess.clear();
        // Leaving a server drops queued and playing speech along with the gateway session.
        RussianTts.clearQueue();
        RussianSpeechPlayer.interrupt();
    }

    public static void receive(SessionNetwork.Lease lease, Connection connection) {
        // A lease is ignored unless it arrived on the connection the client is playing on now, so
        // a packet from an earlier session cannot install a token.
        if (Minecraft.m_91087_().m_91403_() == null || Minecraft.m_91087_().m_91403_().m_104910_() != connection) return;
        try { GatewayAccess.setSession(lease.base(), lease.token(), lease.expires()); }
        catch (IllegalArgumentException e) { GatewayAccess.clear(); }
    }
}
