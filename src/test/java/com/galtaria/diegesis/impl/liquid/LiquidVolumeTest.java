package com.galtaria.diegesis.impl.liquid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.impl.client.fx.LiquidSim;

import org.joml.Matrix4f;
import org.joml.Vector3f;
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

    /** A level held with a slow rate eases at that rate once the hold runs out, not at the default quick one. */
    @Test
    void theFillEasesAtTheHoldsSlowRateOnceTheHoldRunsOut() {
        LiquidSim sim = new LiquidSim();
        Matrix4f still = new Matrix4f();
        Box inner = new Box(new Vector3f(2f, 2f, 2f), new Vector3f(14f, 14f, 14f));
        sim.update(0f, still, inner, TankContents.EMPTY, 0.5f, 0f);
        sim.holdLevel(0.1f, 2f);
        sim.update(0.1f, still, inner, TankContents.EMPTY, 1f, 0f);
        // A quarter of the rate 2 is a half-life of 0.5 s: half the way to full in 0.5 s.
        sim.update(0.5f, still, inner, TankContents.EMPTY, 1f, 0f);
        assertEquals(0.75f, sim.fraction(), 1e-3f);
    }
}
