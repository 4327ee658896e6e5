// Stand-in for the game's ServerPlayer: its server, connection, and whether it has left.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /**
     * This is the raw Connection here; in the game this field is the packet listener.
     */
    public final Connection connection;
    public volatile boolean disconnected;

    public ServerPlayer(MinecraftServer server, GameProfile profile, Connection connection) {
        super(profile);
        this.server = server;
        this.connection = connection;
    }

    public MinecraftServer m_20194_() { return server; }
    public boolean m_9232_() { return disconnected; }
}
