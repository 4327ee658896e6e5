package local.verity.client;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "verity_gateway", value = Dist.CLIENT)
public final class TitleMenuLayout {
    @SubscribeEvent
    public static void initialized(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof TitleScreen)) return;
        List<AbstractWidget> widgets = event.getScreen().m_6702_().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .toList();
        AbstractWidget credit = null;
        AbstractWidget multiplayer = null;
        AbstractWidget options = null;
        AbstractWidget mods = null;
        for (AbstractWidget widget : widgets) {
            // The credit is matched by its literal shown text, while the buttons are matched by
            // translation key so they are found in any language.
            if (widget.m_6035_().getString().equals("Mod by Tessaly")) credit = widget;
            if (widget.m_6035_().m_214077_() instanceof TranslatableContents text) {
                switch (text.m_237508_()) {
                    case "menu.multiplayer" -> multiplayer = widget;
                    case "menu.options" -> options = widget;
                    case "fml.menu.mods" -> mods = widget;
                }
            }
        }
        // If any of the four widgets is absent, the layout is left untouched rather than
        // half-moved.
        if (credit == null || multiplayer == null || options == null || mods == null) return;

        int insertionY = mods.m_252907_() + mods.m_93694_() + 4;
        // The row below the mods button moves down only far enough to leave a 4-pixel gap under
        // the credit widget; e.g. mods at y=100, height 20, credit 20, options at 120 gives
        // insertionY 124 and shift 28.
        int shift = Math.max(0, insertionY + credit.m_93694_() + 4 - options.m_252907_());
        if (shift > 0) {
            int lowerRow = options.m_252907_();
            int lowerRowEnd = lowerRow + options.m_93694_();
            for (AbstractWidget widget : widgets) {
                // Only widgets whose top lies inside the options row move, so rows further down
                // keep their place.
                if (widget != credit && widget.m_252907_() >= lowerRow && widget.m_252907_() < lowerRowEnd) {
                    widget.m_253211_(widget.m_252907_() + shift);
                }
            }
        }
        // The credit widget takes the multiplayer button's x and width so it lines up with the
        // main column.
        credit.m_252865_(multiplayer.m_252754_());
        credit.m_93674_(multiplayer.m_5711_());
        credit.m_253211_(insertionY);
    }
}
