// Stand-in for Forge's ModConfigEvent.
package net.minecraftforge.fml.event.config;

import net.minecraftforge.eventbus.api.Event;

public class ModConfigEvent extends Event {
    /**
     * No getConfig here, unlike Forge's.
     */
    public static class Reloading extends ModConfigEvent {}
}
