// Stand-in for Minecraft's StatsCounter: only what this project calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A player's statistics, each a count. */
public class StatsCounter {
    protected final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }
}
