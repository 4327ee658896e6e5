// Stand-in for the game's client (Minecraft): its main thread, level, connection and sound manager.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile ClientLevel f_91073_;
    /** Set by the host while the client is connected to a server. */
    public volatile ClientPacketListener connection;
    private final SoundManager soundManager = new SoundManager();

    private Minecraft() { super("Render thread"); }

    public static Minecraft m_91087_() { return INSTANCE; }
    public ClientPacketListener m_91403_() { return connection; }
    public SoundManager m_91106_() { return soundManager; }

    @Override
    protected void tick() { soundManager.tick(); }
}
