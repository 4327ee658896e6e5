// Stand-in for the game's network Connection: one loopback TCP link between a client and the dedicated
// server, carrying frames of a kind, a text and bytes ("login", "channels", "packet", "chat").
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    public record Frame(String kind, String text, byte[] data) {}

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /** Channel names the other side registered. */
    public final Set<String> remoteChannels = ConcurrentHashMap.newKeySet();
    /** On the server: the player playing on this connection. */
    public volatile ServerPlayer player;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public synchronized void send(String kind, String text, byte[] data) {
        try {
            out.writeUTF(kind);
            out.writeUTF(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public Frame read() throws IOException { return new Frame(in.readUTF(), in.readUTF(), in.readNBytes(in.readInt())); }

    public void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
