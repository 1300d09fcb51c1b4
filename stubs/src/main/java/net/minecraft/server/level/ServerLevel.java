// Stand-in for Minecraft's ServerLevel: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(RegistryAccess registries) {
        super(registries, false);
    }
}
