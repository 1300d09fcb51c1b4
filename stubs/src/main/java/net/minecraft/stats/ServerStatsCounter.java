// Stand-in for Minecraft's ServerStatsCounter: only what this project calls.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
    public void increment(Stat<?> stat, int amount) {
        values.merge(stat, amount, Integer::sum);
    }
}
