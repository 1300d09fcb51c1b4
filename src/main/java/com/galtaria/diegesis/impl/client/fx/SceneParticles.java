/*
 * Keeps a bounded list of client-side particles, fills it through several spawn paths, and steps
 * and draws it each frame. Plain spawns scatter particles around a world point. The liquid spawns
 * take tank-local positions, transform them through a node matrix into world space, and bind each
 * particle to a LiquidSim with an anchor on its surface grid. update advances every particle,
 * swaps risen bubbles for their style's surface particle, and drops expired ones, letting resting
 * bubbles ripple their liquid. render walks the same list and emits one textured quad per
 * particle.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.ParticleStyle;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.impl.client.ClientRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A client-side particle system. Particles carry world-space positions, are stepped with the time given to
 * {@link #update} and are drawn as camera-facing (or velocity-stretched) quads from the particle atlas.
 */
public final class SceneParticles {

    /**
     * Every path that adds directly removes index 0 first when the list is full. Particles are
     * only appended, so index 0 is always the oldest. Surface replacements made in update take the
     * place of removed bubbles, so they never grow the list.
     */
    private static final int MAX = 400; //oldest dropped first

    /** The particle quad pipeline. */
    public static final RenderType TYPE = RenderType.entityNoOutline(TextureAtlas.LOCATION_PARTICLES);

    private static final float POP_RIPPLE = 0.09F; //how hard a popping edge bubble stirs the surface
    private static final float EDGE_GAP = 0.3F;    //minimum distance of an edge bubble from the glass
    private static final float EDGE_BAND = 0.8F;   //how much further in from the gap an edge bubble may sit
    private static final float MURK = 0.4F;        //how fast a liquid's opacity fades bubbles with depth (per block)

    /**
     * Insertion order is age order; update removes particles in place and appends replacements at
     * the end.
     */
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    public boolean isEmpty() {
        return particles.isEmpty();
    }

    /** Emits {@code count} particles around {@code at} with initial velocity {@code velocity} plus some spread. */
    public void spawn(ParticleStyle style, Vector3fc at, Vector3fc velocity, float spread, int count, int color) {
        spawn(style, at, velocity, spread, count, color, 1f);
    }

    /** Emits {@code count} particles with their size scaled by {@code scale}. */
    public void spawn(ParticleStyle style, Vector3fc at, Vector3fc velocity, float spread, int count, int color, float scale) {
        for (int i = 0; i < count; i++) {
            if (particles.size() >= MAX) particles.remove(0);
            // gauss is half a standard normal, so each axis is offset with a standard deviation of
            // spread × 0.5; a spread of 1 gives 0.5.
            Vector3f pos = new Vector3f(at).add(gauss() * spread, gauss() * spread, gauss() * spread);
            //even zero-velocity emitters need motion for drag and wobble to show; faster emitters throw their particles out broader
            float jitter = Math.max(0.3f, velocity.length() * 0.25f);
            // A velocity of length 4 gives jitter 1, a per-axis deviation of 0.5; a motionless
            // emitter gets jitter 0.3, a deviation of 0.15.
            Vector3f vel = new Vector3f(velocity).add(gauss() * jitter, gauss() * jitter, gauss() * jitter);
            // Life and size are drawn uniformly between the two entries of the style's range
            // arrays.
            float life = Mth.lerp(random.nextFloat(), style.life()[0], style.life()[1]);
            float size = Mth.lerp(random.nextFloat(), style.size()[0], style.size()[1]) * scale;
            // A color of 0 means the style's color. The seed in [0, 100) offsets the wobble phase.
            // The infinite ceiling means the particle never surfaces and only expires by age.
            particles.add(new Particle(style, pos, vel, life, size, color != 0 ? color : style.color(), random.nextFloat() * 100f, Float.POSITIVE_INFINITY));
        }
    }

    /** Emits {@code count} particles scattered across the tank's liquid surface, tinted by {@code color}. */
    public void spawnOnLiquid(ParticleStyle style, Matrix4fc node, Box inner, float fill, Vector3fc velocity, int count, int color, float scale) {
        for (int i = 0; i < count; i++) {
            // The random fraction runs over [0.1, 0.9], keeping particles off the outer tenth on
            // each side. They go through spawn with zero spread, so only their velocity is
            // jittered.
            float x = Mth.lerp(0.1f + 0.8f * random.nextFloat(), inner.from().x(), inner.to().x());
            float z = Mth.lerp(0.1f + 0.8f * random.nextFloat(), inner.from().z(), inner.to().z());
            spawn(style, node.transformPosition(new Vector3f(x, fill, z)), velocity, 0f, 1, color, scale);
        }
    }

    /**
     * Emits {@code count} motionless bubbles resting on the liquid surface near the tank's walls. Each is bound to
     * {@code sim} and ripples the surface where it sits when it pops at the end of its life.
     */
    public void spawnAtEdge(ParticleStyle style, Matrix4fc node, Box inner, float fill, int count, int color, float scale, LiquidSim sim) {
        // Local extents, used to turn a distance from a wall into a fraction of the box.
        float width = inner.to().x() - inner.from().x();
        float depth = inner.to().z() - inner.from().z();
        for (int i = 0; i < count; i++) {
            if (particles.size() >= MAX) particles.remove(0);
            //a wall, a point along it, and a distance in from the glass
            float along = random.nextFloat(), off = EDGE_GAP + random.nextFloat() * EDGE_BAND;
            int wall = random.nextInt(4);
            // Walls 0 and 1 run along x with v held near the from or to z side; walls 2 and 3 run
            // along z with u near the from or to x side. With width 4, off 0.5 and wall 2, u =
            // 0.125, which is 0.5 units in from from-x.
            float u = wall < 2 ? along : (wall == 2 ? off / width : 1f - off / width);
            float v = wall >= 2 ? along : (wall == 0 ? off / depth : 1f - off / depth);
            float x = inner.from().x() + width * u, z = inner.from().z() + depth * v;
            // The 0.05 lift places the bubble on the surface rather than in it. Its zero velocity
            // still picks up the style's gravity and wobble in update.
            Vector3f pos = node.transformPosition(new Vector3f(x, fill + 0.05f, z));
            float life = Mth.lerp(random.nextFloat(), style.life()[0], style.life()[1]);
            float size = Mth.lerp(random.nextFloat(), style.size()[0], style.size()[1]) * scale;
            // The infinite ceiling marks a resting bubble; update ripples sim when it expires.
            Particle bubble = new Particle(style, pos, new Vector3f(), life, size, color != 0 ? color : style.color(), random.nextFloat() * 100f, Float.POSITIVE_INFINITY);
            bubble.sim = sim;
            bubble.surfaceU = u;
            bubble.surfaceV = 1f - v; //mirrored for the grid
            particles.add(bubble);
        }
    }

    /**
     * Emits {@code count} particles inside the tank's liquid below the surface, bound to {@code sim}. When one reaches
     * the surface in {@link #update} it is replaced by its style's surface particle, if any.
     */
    public void spawnInLiquid(ParticleStyle style, Matrix4fc node, Box inner, float fill, Vector3fc velocity, int count, int color, float scale, LiquidSim sim) {
        float bottom = inner.from().y();
        // Spawn heights start 0.2 above the floor, so a fill at or below that leaves no room for
        // them.
        if (fill <= bottom + 0.2f) return; //too shallow
        for (int i = 0; i < count; i++) {
            if (particles.size() >= MAX) particles.remove(0);
            float x = Mth.lerp(0.15f + 0.7f * random.nextFloat(), inner.from().x(), inner.to().x());
            float z = Mth.lerp(0.15f + 0.7f * random.nextFloat(), inner.from().z(), inner.to().z());
            // The spawn height is at most 60% of the way from bottom + 0.2 to the fill. With
            // bottom 0 and fill 2.2, y falls in [0.2, 1.4).
            float y = Mth.lerp(random.nextFloat() * 0.6f, bottom + 0.2f, fill); //in the lower part of the liquid
            Vector3f pos = node.transformPosition(new Vector3f(x, y, z));
            // Taken at the same x and z, so update can compare the particle's world y against it.
            float ceiling = node.transformPosition(new Vector3f(x, fill, z)).y; //the surface height above the spawn point, in world space
            //the jitter grows with speed and is mostly vertical
            float jitter = Math.max(0.3f, velocity.length() * 0.25f);
            // The horizontal components get only 0.3 of the jitter.
            Vector3f vel = new Vector3f(velocity).add(gauss() * jitter * 0.3f, gauss() * jitter, gauss() * jitter * 0.3f);
            float life = Mth.lerp(random.nextFloat(), style.life()[0], style.life()[1]) * 3f; //longer, to give them time to reach the surface
            float size = Mth.lerp(random.nextFloat(), style.size()[0], style.size()[1]) * scale;
            Particle bubble = new Particle(style, pos, vel, life, size, color != 0 ? color : style.color(), random.nextFloat() * 100f, ceiling);
            bubble.sim = sim;
            // The anchor is the spawn point's fraction across the box. The 0.01 floor avoids
            // dividing by zero for a flat box.
            bubble.surfaceU = (x - inner.from().x()) / Math.max(0.01f, inner.to().x() - inner.from().x());
            bubble.surfaceV = 1f - (z - inner.from().z()) / Math.max(0.01f, inner.to().z() - inner.from().z());
            particles.add(bubble);
        }
    }

    private float gauss() {
        return (float) random.nextGaussian() * 0.5f;
    }

    /**
     * Steps every particle by {@code dt}. Particles reaching their ceiling are replaced by their style's
     * {@code surface} particle, if it has one; particles past their life are removed.
     */
    public void update(float dt) {
        // Replacements are gathered separately because adding to the list during iteration would
        // make the iterator throw. The list is created only when the first replacement appears.
        List<Particle> surfaced = null;
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            // Age advances before both checks, so a particle can surface or expire on the very
            // step it crosses the limit.
            p.age += dt;
            // Surfacing is tested before expiry, so a bubble reaching the surface on its last step
            // still yields its replacement. Infinite ceilings never pass this test.
            if (p.pos.y >= p.ceiling) { //reached the surface
                it.remove();
                // When the style has no surface id, or the registry returns null, the bubble
                // simply vanishes.
                ParticleStyle next = p.style.surface() == null ? null : ClientRegistry.particle(p.style.surface());
                if (next != null) (surfaced == null ? surfaced = new ArrayList<>() : surfaced).add(onSurface(p, next));
                continue;
            }
            if (p.age >= p.life) {
                it.remove();
                //a bubble resting on the surface pops and ripples the liquid where it sat
                if (p.sim != null && !Float.isFinite(p.ceiling)) p.sim.impulse(p.surfaceU, p.surfaceV, POP_RIPPLE);
                continue;
            }
            ParticleStyle s = p.style;
            // Gravity, drag and wobble update the velocity first, and the position then moves with
            // the new velocity.
            p.vel.y -= s.gravity() * dt;
            //exponential drag keeps the result independent of frame length
            p.vel.mul((float) Math.pow(1f - Mth.clamp(s.drag(), 0f, 0.999f), dt));
            if (s.wobble() > 0f) {
                // The phase advances 6 radians per unit of age. z runs at 1.3 times the rate of x,
                // so the sideways push wanders instead of tracing a fixed line.
                float t = p.age * 6f + p.seed;
                p.vel.x += (float) Math.sin(t) * s.wobble() * dt * 6f;
                p.vel.z += (float) Math.cos(t * 1.3f) * s.wobble() * dt * 6f;
            }
            p.pos.fma(dt, p.vel);
        }
        // Appended last, so the replacements are the newest entries and are first stepped on the
        // next call.
        if (surfaced != null) particles.addAll(surfaced);
    }

    /** Creates the {@code spray} particle that replaces {@code bubble} where it reached the surface. */
    private Particle onSurface(Particle bubble, ParticleStyle spray) {
        float life = Mth.lerp(random.nextFloat(), spray.life()[0], spray.life()[1]);
        float size = Mth.lerp(random.nextFloat(), spray.size()[0], spray.size()[1]);
        //just above the surface, at rest
        Vector3f pos = new Vector3f(bubble.pos.x, bubble.ceiling + 0.05f, bubble.pos.z);
        // Carries the bubble's color and seed, but its size comes from the spray's range without
        // the bubble's scale. The infinite ceiling means it never surfaces again.
        Particle spawned = new Particle(spray, pos, new Vector3f(), life, size, bubble.color, bubble.seed, Float.POSITIVE_INFINITY);
        //keeps the bubble's liquid and anchor, so it ripples the surface when it pops
        spawned.sim = bubble.sim;
        spawned.surfaceU = bubble.surfaceU;
        spawned.surfaceV = bubble.surfaceV;
        return spawned;
    }

    /** Draws all particles as quads facing the camera, or stretched along their velocity. No-op when empty. */
    public void render(PoseStack poseStack, MultiBufferSource buffers,
                       Vector3fc right, Vector3fc up, Vector3fc view, int light) {
        if (particles.isEmpty()) return;

        // Looked up on every call; the cast relies on the texture at the particle location being a
        // TextureAtlas.
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        VertexConsumer consumer = buffers.getBuffer(TYPE);
        PoseStack.Pose pose = poseStack.last();
        Vector3f o = new Vector3f();
        Vector3f crossRight = new Vector3f();

        for (Particle p : particles) {
            ParticleStyle s = p.style;
            // The fraction of life used, 0 at spawn and near 1 at expiry.
            float age = p.age / p.life;
            // With 4 sprites and age 0.6, the index is 2. The min keeps an age of 1 on the last
            // frame.
            int index = Math.min(s.sprites().size() - 1, (int) (age * s.sprites().size()));
            TextureAtlasSprite sprite = atlas.getSprite(s.sprites().get(index));

            // Halved because the quad spans ±size around the centre. It scales linearly from 1 to
            // grow over the particle's life.
            float size = p.size * Mth.lerp(age, 1f, s.grow()) / 2f;
            // The base alpha is the color's top byte. Fading multiplies it by 1 − age², so age 0.5
            // gives 0.75.
            float alpha = ((p.color >>> 24) / 255f) * (s.fade() ? 1f - age * age : 1f);
            // fadeIn is a fraction of life; with fadeIn 0.2 and age 0.1, alpha is halved.
            if (s.fadeIn() > 0f) alpha *= Math.min(1f, age / s.fadeIn());
            //a bubble inside a tank fades with its depth below the surface, faster in a more opaque liquid
            if (p.sim != null && Float.isFinite(p.ceiling)) {
                // The liquid's alpha byte serves as its opacity. The factor works out to (1 −
                // density) raised to MURK × depth. With density 0.5 and depth 1, that is 0.5^0.4 ≈
                // 0.76. Depth is clamped at zero, and the log input at 0.02.
                float density = (p.sim.color() >>> 24) / 255f;
                float murk = (float) Math.log(Math.max(1f - density, 0.02f));
                alpha *= (float) Math.exp(murk * MURK * Math.max(0f, p.ceiling - p.pos.y));
            }

            Vector3f ax;
            Vector3f side;
            // Stretching applies only above a speed of 0.1; slower particles face the camera using
            // the given right and up.
            if (s.stretch() && p.vel.lengthSquared() > 0.01f) {
                ax = new Vector3f(p.vel).normalize();
                // The half-length along the velocity grows 6% per unit of speed, so speed 5 gives
                // 1.3 × size.
                o.set(ax).mul(size * (1f + p.vel.length() * 0.06f));
                // The width is perpendicular to both the motion and the view, at half the size, so
                // stretched quads come out narrower. o and crossRight are scratch vectors
                // overwritten for every particle.
                crossRight.set(ax).cross(view).normalize().mul(size * 0.5f);
                side = crossRight;
            } else {
                o.set(up).mul(size);
                side = new Vector3f(right).mul(size);
            }

            // Emissive styles use the full-bright packed light and ignore the light passed in.
            int packed = s.emissive() ? 0xF000F0 : light;
            int color = p.color;
            Vector3f c = p.pos;
            // The corners go −side−o, −side+o, +side+o, +side−o, looping around the centre. U1
            // lies on the −side edge and V1 on the −o edge.
            corner(consumer, pose, c.x - side.x - o.x, c.y - side.y - o.y, c.z - side.z - o.z, sprite.getU1(), sprite.getV1(), color, alpha, packed);
            corner(consumer, pose, c.x - side.x + o.x, c.y - side.y + o.y, c.z - side.z + o.z, sprite.getU1(), sprite.getV0(), color, alpha, packed);
            corner(consumer, pose, c.x + side.x + o.x, c.y + side.y + o.y, c.z + side.z + o.z, sprite.getU0(), sprite.getV0(), color, alpha, packed);
            corner(consumer, pose, c.x + side.x - o.x, c.y + side.y - o.y, c.z + side.z - o.z, sprite.getU0(), sprite.getV1(), color, alpha, packed);
        }
    }

    private static void corner(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int color, float alpha, int light) {
        // Only the position goes through the pose; the normal is a fixed (0, 1, 0).
        Vector3f p = pose.pose().transformPosition(new Vector3f(x, y, z));
        // The clamped alpha replaces the color's alpha byte, while the RGB comes from color.
        consumer.addVertex(p.x, p.y, p.z, FastColor.ARGB32.color(Math.round(Mth.clamp(alpha, 0f, 1f) * 255f), color),
                u, v, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
    }

    /**
     * pos and vel are mutated in place by update. The sim and anchor are set after construction,
     * and only by the liquid spawn paths.
     */
    private static final class Particle {
        private final ParticleStyle style;
        private final Vector3f pos;
        private final Vector3f vel;
        private final float life;
        private final float size;
        private final int color;
        private final float seed; //per-particle wobble phase, so clumps do not move in lockstep
        private final float ceiling; //the height it surfaces at (infinite when it has none)
        private float age;
        private LiquidSim sim; //the liquid it belongs to, whose surface it ripples
        private float surfaceU, surfaceV; //its anchor on the liquid's surface grid

        Particle(ParticleStyle style, Vector3f pos, Vector3f vel, float life, float size, int color, float seed, float ceiling) {
            this.style = style;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.size = size;
            this.color = color;
            this.seed = seed;
            this.ceiling = ceiling;
        }
    }
}
