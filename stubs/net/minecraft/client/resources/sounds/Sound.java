// Stand-in for the game's Sound: where it comes from and whether it is streamed.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.valueproviders.ConstantFloat;

public record Sound(String location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
                    boolean stream, boolean preload, int attenuationDistance) {
    public enum Type { FILE }
}
