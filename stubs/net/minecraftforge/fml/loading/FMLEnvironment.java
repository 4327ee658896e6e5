// Stand-in for Forge's FMLEnvironment: the side is set by the start (standin.Host) or a test.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static volatile Dist dist = Dist.CLIENT;
}
