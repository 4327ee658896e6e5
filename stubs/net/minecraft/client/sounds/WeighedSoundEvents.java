// Stand-in for the game's WeighedSoundEvents.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {}
