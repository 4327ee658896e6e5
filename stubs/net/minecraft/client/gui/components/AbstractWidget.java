// Stand-in for the game's AbstractWidget: its bounds and message.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x, y, width;
    private final int height;
    private final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public int m_5711_() { return width; }
    public int m_93694_() { return height; }
    public void m_252865_(int x) { this.x = x; }
    public void m_253211_(int y) { this.y = y; }
    public void m_93674_(int width) { this.width = width; }
    public Component m_6035_() { return message; }

    /**
     * Vanilla AbstractWidget has no such toString; the layout tests compare this text.
     */
    @Override
    public String toString() { return message.getString() + " [" + x + ", " + y + ", " + width + "x" + height + "]"; }
}
