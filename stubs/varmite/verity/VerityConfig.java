// Stand-in for the companion mod's config: the speech switch.
package varmite.verity;

import net.minecraftforge.common.ForgeConfigSpec;

public final class VerityConfig {
    public static final ForgeConfigSpec.BooleanValue USE_TTS = new ForgeConfigSpec.Builder().define("useTts", true);
}
