package local.verity.gateway;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SessionNetwork {
    /**
     * Both version checks accept anything, so connections succeed whether or not the remote has
     * this channel; clients test isRemotePresent before use.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("verity_gateway", "session"), () -> "1", v -> true, v -> true);

    public record Hello() {}
    public record Lease(String base, String token, long expires) {}

    public static void init() {
        CHANNEL.registerMessage(0, Hello.class, (p, b) -> {}, b -> new Hello(), (p, s) -> { NetworkEvent.Context ctx = s.get();
            // ServerSessions.hello runs on the server thread because it touches the unsynchronized
            // connection map.
            ServerPlayer player = ctx.getSender(); if (player != null) ctx.enqueueWork(() -> ServerSessions.hello(player));
            ctx.setPacketHandled(true); }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Base and token are capped at 2048 and 256 characters, and the decoder uses the same
        // limits.
        CHANNEL.registerMessage(1, Lease.class, (p,b)-> { b.m_130072_(p.base, 2048); b.m_130072_(p.token, 256); b.writeLong(p.expires); },
                b -> new Lease(b.m_130136_(2048), b.m_130136_(256), b.readLong()), (p,s)-> {
                    // The client handler is reached only on the client side, so dedicated servers
                    // never load client classes.
                    NetworkEvent.Context ctx = s.get(); ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> ClientSessions.receive(p, ctx.getNetworkManager()))); ctx.setPacketHandled(true); },
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
