// Stand-in for the game's Entity: a UUID, a position and the removed flag.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    protected UUID uuid = UUID.randomUUID();
    public double x, y, z;
    public volatile boolean removed;

    public UUID m_20148_() { return uuid; }
    public double m_20185_() { return x; }
    public double m_20188_() { return y + 1.62; }
    public double m_20189_() { return z; }
    public boolean m_213877_() { return removed; }
}
