// Stand-in for Minecraft's RandomSource: only what this project calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public void setSeed(long s) { random.setSeed(s); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextGaussian() { return random.nextGaussian(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
        };
    }

    void setSeed(long seed);

    int nextInt(int bound);

    float nextFloat();

    double nextGaussian();

    boolean nextBoolean();
}
