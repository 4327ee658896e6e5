/*
 * Checks that TitleMenuLayout, on the Init.Post event, moves the mod credit under the mods row and
 * shifts the options row down. It also checks that the layout is left untouched when an expected
 * widget is absent.
 */
package local.verity.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.client.event.ScreenEvent;

import org.junit.jupiter.api.Test;

class TitleMenuLayoutTest {
    static String layout(TitleScreen screen) {
        // Renders one widget per line as its label and bounds, so whole layouts can be compared as
        // strings.
        return screen.m_6702_().stream().map(AbstractWidget::toString).collect(Collectors.joining("\n"));
    }

    @Test
    void creditGoesUnderTheModsButtonAndTheOptionsRowMovesDown() {
        // At 854×480, top = 480/4 + 48 = 168 and center = 427, so the wide buttons start at x 327.
        TitleScreen screen = new TitleScreen(854, 480);
        TitleMenuLayout.initialized(new ScreenEvent.Init.Post(screen));
        // The credit moves from (2, 460, 80 wide) to (327, 240, 200 wide), 4 below the mods row
        // that ends at 236. The options row moves from 252 to 254, 4 below the credit's end at
        // 250.
        assertEquals(String.join("\n", List.of(
                "menu.singleplayer [327, 168, 200x20]",
                "menu.multiplayer [327, 192, 200x20]",
                "fml.menu.mods [327, 216, 98x20]",
                "menu.online [429, 216, 98x20]",
                "narrator.button.language [303, 254, 20x20]",
                "menu.options [327, 254, 98x20]",
                "menu.quit [429, 254, 98x20]",
                "narrator.button.accessibility [531, 254, 20x20]",
                "Copyright Mojang AB. Do not distribute! [656, 470, 196x10]",
                "Mod by Tessaly [327, 240, 200x10]")), layout(screen));
    }

    @Test
    void layoutStaysWhenAWidgetIsMissing() {
        TitleScreen screen = new TitleScreen(854, 480);
        // Removes the mods button, index 2, whose position the credit is placed under.
        screen.m_6702_().remove(2);
        String before = layout(screen);
        TitleMenuLayout.initialized(new ScreenEvent.Init.Post(screen));
        assertEquals(before, layout(screen));
    }
}
