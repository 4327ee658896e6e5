// Stand-in for the game's SoundBufferLibrary.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {}
