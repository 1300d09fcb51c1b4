// Stand-in for Minecraft's PlayerTrigger: only what this project calls; no advancements are tracked here.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;

public class PlayerTrigger {
    public void trigger(ServerPlayer player) {
    }
}
