// Stand-in for the game's ConstantFloat.
package net.minecraft.util.valueproviders;

public record ConstantFloat(float value) {
    public static ConstantFloat m_146458_(float value) { return new ConstantFloat(value); }
}
