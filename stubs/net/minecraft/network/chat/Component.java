// Stand-in for the game's Component: a translatable key (shown as the key itself) or literal text.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public class Component {
    private final ComponentContents contents;
    private final String string;

    private Component(ComponentContents contents, String string) { this.contents = contents; this.string = string; }

    public static Component m_237115_(String key) { return new Component(new TranslatableContents(key), key); }
    public static Component m_237113_(String text) { return new Component(new ComponentContents() {}, text); }

    public ComponentContents m_214077_() { return contents; }
    public String getString() { return string; }
}
