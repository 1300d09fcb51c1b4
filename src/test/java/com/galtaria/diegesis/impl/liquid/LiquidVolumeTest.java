package com.galtaria.diegesis.impl.liquid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LiquidVolumeTest {

    @Test
    void levelInTiltedBoxGivesBackTheFill() {
        float n = (float) Math.sqrt(0.5);
        for (float fill : new float[] {0.1f, 0.5f, 0.9f}) {
            float level = LiquidVolume.level(0.5f, 0.25f, 0.3f, n, n, 0f, fill);
            assertEquals(fill, LiquidVolume.shareBelow(0.5f, 0.25f, 0.3f, n, n, 0f, level), 1e-4f);
        }
    }

    @Test
    void uprightLevelFollowsTheUpDirection() {
        assertEquals(0.25f, LiquidVolume.level(0.5f, 0.5f, 0.5f, 0f, 1f, 0f, 0.75f), 1e-6f);
        assertEquals(0.25f, LiquidVolume.level(0.5f, 0.5f, 0.5f, 0f, -1f, 0f, 0.75f), 1e-6f);
    }
}
