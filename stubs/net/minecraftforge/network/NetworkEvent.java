// Stand-in for Forge's NetworkEvent.Context: the connection a packet came on, its server player, and
// that side's main thread.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final Connection connection;

        public Context(Connection connection) { this.connection = connection; }
        public ServerPlayer getSender() { return connection.player; }
        public Connection getNetworkManager() { return connection; }
        /**
         * No-op here; Forge records the handled flag.
         */
        public void setPacketHandled(boolean handled) {}

        public void enqueueWork(Runnable work) {
            if (connection.player != null) connection.player.m_20194_().execute(work);
            else Minecraft.m_91087_().execute(work);
        }
    }
}
