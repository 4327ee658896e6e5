// Stand-in for the game's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    private final GameProfile profile;

    /**
     * Unlike the game's, no level or position is taken.
     */
    public Player(GameProfile profile) { this.profile = profile; uuid = profile.getId(); }
    public GameProfile m_36316_() { return profile; }
}
