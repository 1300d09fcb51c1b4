// Stand-in for Minecraft's GameTestHelper: only what this project calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One running game test: its level, the structure's origin in it, and its outcome. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    /** Steps by the tick they are due at, in the order they were scheduled. */
    private final Map<Long, List<Runnable>> later = new TreeMap<>();
    private final List<Runnable> ticking = new ArrayList<>();
    private long tick;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** A position relative to the test structure, in level coordinates. */
    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlockAndUpdate(absolutePos(relative), state);
    }

    public BlockEntity getBlockEntity(BlockPos relative) {
        return level.getBlockEntity(absolutePos(relative));
    }

    /** A player in the test's level, standing at the structure's origin. */
    public Player makeMockPlayer(GameType gameType) {
        Player player = new Player(level);
        player.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        return player;
    }

    public void runAfterDelay(long ticks, Runnable action) {
        later.computeIfAbsent(tick + ticks, due -> new ArrayList<>()).add(action);
    }

    public void onEachTick(Runnable action) {
        ticking.add(action);
    }

    public void succeed() {
        succeeded = true;
    }

    /**
     * The host's server tick for this test: the steps due now, then the per-tick ones, until one
     * succeeds; a failed check throws. Whether the test has succeeded.
     */
    public boolean tick() {
        tick++;
        List<Runnable> due = new ArrayList<>();
        later.entrySet().removeIf(entry -> entry.getKey() <= tick && due.addAll(entry.getValue()));
        due.addAll(ticking);
        for (Runnable step : due) {
            if (succeeded) break;
            step.run();
        }
        return succeeded;
    }

    /** Whether the test has succeeded. */
    public boolean succeeded() {
        return succeeded;
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        assertTrue(level.getBlockState(absolutePos(relative)).is(block), "Expected " + block + " at " + relative);
    }
}
