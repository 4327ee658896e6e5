// Stand-in for the game's title screen: the buttons of vanilla 1.20.1 with Forge's mods button, the
// copyright line, and the companion mod's credit line at the bottom left.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    /**
     * Vanilla builds these widgets in init(), not from sizes given to the constructor.
     */
    public TitleScreen(int width, int height) {
        int top = height / 4 + 48, center = width / 2;
        add(center - 100, top, 200, 20, Component.m_237115_("menu.singleplayer"));
        add(center - 100, top + 24, 200, 20, Component.m_237115_("menu.multiplayer"));
        add(center - 100, top + 48, 98, 20, Component.m_237115_("fml.menu.mods"));
        add(center + 2, top + 48, 98, 20, Component.m_237115_("menu.online"));
        add(center - 124, top + 84, 20, 20, Component.m_237115_("narrator.button.language"));
        add(center - 100, top + 84, 98, 20, Component.m_237115_("menu.options"));
        add(center + 2, top + 84, 98, 20, Component.m_237115_("menu.quit"));
        add(center + 104, top + 84, 20, 20, Component.m_237115_("narrator.button.accessibility"));
        add(width - 198, height - 10, 196, 10, Component.m_237113_("Copyright Mojang AB. Do not distribute!"));
        add(2, height - 20, 80, 10, Component.m_237113_("Mod by Tessaly"));
    }

    private void add(int x, int y, int width, int height, Component message) {
        children.add(new AbstractWidget(x, y, width, height, message) {});
    }
}
