// Stand-in for Minecraft's GameTestHelper: only what this project calls.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
