// Stand-in for the game's Screen: its widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

public class Screen {
    protected final List<AbstractWidget> children = new ArrayList<>();

    public List<AbstractWidget> m_6702_() { return children; }
}
