// Stand-in for the companion entity: whether it is talking on the client.
package varmite.verity.entity.custom;

import net.minecraft.world.entity.Entity;

public class VerityEntity extends Entity {
    public volatile boolean clientIsTalking;
}
