/*
 * Keeps a list of pour streams that callers keep alive by feeding them every frame, either by node
 * pair or by string key. update then ages each stream, eases its flow, advances its head and tail,
 * fires landing effects and removes finished streams. The render overloads emit the remaining
 * streams as quads, split by whether their receiving tank is on top, so calling both with false
 * and with true draws every stream exactly once. Feeding has to keep pace with update, because a
 * stream left unfed for longer than STALE is cut and drains away.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.LiquidLook;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.PourOptions;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.anim.Easing;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FastColor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Ribbons of liquid drawn between a spout and a landing point. Each stream falls in a parabola, stirs the
 * receiving tank's surface through {@code impulse}, throws droplets, splashes and bubbles, and is drawn as a
 * textured camera-facing strip. A stream that stops being fed is cut: its tail then travels down to the landing
 * point before the stream is removed, so it never vanishes mid-air. Streams landing in a tank that is drawn on
 * top are rendered in a separate pass (see {@link #anyOverAll}).
 */
public final class PourStreams {

    /**
     * Acceleration used only to derive the fall time from the drop height, in world units per
     * second squared.
     */
    private static final float GRAVITY = 170.0F;
    /**
     * Number of quads drawn along the length of each ribbon between tail and head.
     */
    private static final int SEGMENTS = 12;
    /** Seconds without being fed after which a stream is cut. */
    private static final float STALE = 0.2F;
    /**
     * Edge positions of the three bands across the ribbon, as fractions of its half width; SOLID
     * gives the alpha factor at each edge, so the outer bands fade to 0.12 and the ribbon gets
     * soft sides.
     */
    private static final float[] ACROSS = {-1.0F, -0.45F, 0.45F, 1.0F};
    private static final float[] SOLID = {0.12F, 0.95F, 0.95F, 0.12F};

    /**
     * Insertion-ordered; a cut stream can sit here next to a newer live stream for the same pour
     * until its tail finishes.
     */
    private final List<Stream> streams = new ArrayList<>();

    /** Feed the stream pouring from {@code source} into {@code target}, matched by the two node instances. */
    public void feed(final NodeInstance source, final NodeInstance target, final float flow) {
        // Node instances are matched by identity, and cut streams are skipped, so feeding a pair
        // whose old stream is still draining starts a second stream.
        for (final Stream stream : this.streams) {
            if (stream.source == source && stream.target == target && !stream.cut) {
                stream.wanted = flow;
                stream.silence = 0.0F;
                return;
            }
        }
        // A zero or negative flow never creates a stream; on an existing stream it sets wanted to
        // 0, which cuts it on the next update.
        if (flow > 0.0F) {
            this.streams.add(new Stream(source, target, flow));
        }
    }

    /**
     * Feed one pour stream this frame, addressed by {@code key}. A live stream with the same key keeps going and
     * is re-aimed at the given endpoints, colour and receiving tank; otherwise a new stream is started when
     * {@code rate} is positive. A stream that stops being fed is cut and finishes via {@link #update}.
     */
    public void feed(final String key, final Vector3fc from, final Vector3fc to, final int fluidColor, final NodeInstance into, final float rate) {
        // As with the node overload, only uncut streams match, so a key fed again while its old
        // stream drains gets a fresh stream.
        for (final Stream stream : this.streams) {
            if (key.equals(stream.key) && !stream.cut) {
                stream.wanted = rate;
                stream.silence = 0.0F;
                stream.aim(from, to, fluidColor, into);
                return;
            }
        }
        // The new stream is aimed before it is added, so its look is set before it can be
        // rendered.
        if (rate > 0.0F) {
            final Stream stream = new Stream(key, rate);
            stream.aim(from, to, fluidColor, into);
            this.streams.add(stream);
        }
    }

    /** Advance every stream and drop the ones that have finished. */
    public void update(final float dt, final ClientStation station, final PourOptions options) {
        // Iterator removal is used because streams are dropped while the list is being walked.
        final Iterator<Stream> it = this.streams.iterator();
        while (it.hasNext()) {
            if (it.next().update(dt, station, options)) it.remove();
        }
    }

    /** Emit the ribbons that do not land in an on-top tank into {@code buffers}. */
    public void render(final PoseStack pose, final MultiBufferSource buffers, final Vector3fc cameraPos,
                       final int light, final float baseWidth) {
        render(pose, buffers, cameraPos, light, baseWidth, false);
    }

    /** Emit only the ribbons whose landing tank is on top ({@code overAll}) or only the others — see {@link #anyOverAll}. */
    public void render(final PoseStack pose, final MultiBufferSource buffers, final Vector3fc cameraPos,
                       final int light, final float baseWidth, final boolean overAll) {
        // Each stream goes to exactly one of the two passes, decided by landsOverAll.
        for (final Stream stream : this.streams) if (landsOverAll(stream) == overAll) stream.render(pose, buffers, cameraPos, light, baseWidth);
    }

    /** Whether any live ribbon lands in a tank that is drawn on top. */
    public boolean anyOverAll() {
        return this.streams.stream().anyMatch(PourStreams::landsOverAll);
    }

    /**
     * Key-addressed streams use into, and node-pair streams fall back to target; a stream with
     * neither is never on top.
     */
    private static boolean landsOverAll(final Stream stream) {
        final NodeInstance into = stream.into != null ? stream.into : stream.target;
        return into != null && into.isOnTop();
    }

    public boolean isEmpty() {
        return this.streams.isEmpty();
    }

    /**
     * One ribbon; head and tail are fractions along the fall, and only the span between them is
     * drawn.
     */
    private static final class Stream {

        /** Set only for a pour between two nodes; null for a stream aimed by {@link #key}. */
        private final NodeInstance source;
        /**
         * Receiving node for a node-pair stream; also its landing tank, since into starts out
         * equal to it and aim is never called on such a stream.
         */
        private final NodeInstance target;
        /** Non-null when this stream is addressed by key and aimed through {@link #aim}. */
        private final String key;
        /** The tank the stream lands in, or null when it lands on nothing with liquid. */
        private NodeInstance into;
        /** World endpoints of the stream this frame. */
        private final Vector3f from = new Vector3f();
        private final Vector3f to = new Vector3f();
        /** 0..1 along the fall each end is currently at. */
        private float head, tail;
        /** The eased flow; drives width, splash strength and drop rate. */
        private float flow;
        /** The flow the latest feed asked for; {@link #flow} eases toward it. */
        private float wanted;
        /** Seconds since the last feed; after {@link #STALE} the stream is cut. */
        private float silence;
        /** Set once the pour stopped; the tail then runs down and the stream ends. */
        private boolean cut;
        /**
         * Packed colour, read as alpha in the top byte and then red, green and blue.
         */
        private int fluidColor;
        /**
         * Null until the stream is aimed or read from a source liquid; render draws nothing while
         * it is null.
         */
        private LiquidLook look;
        /** Seconds until the next batch of drops. */
        private float drop;

        /**
         * Reads the source liquid and computes the spout and landing points at once, so a new
         * stream has valid endpoints before its first update.
         */
        Stream(final NodeInstance source, final NodeInstance target, final float flow) {
            this.source = source;
            this.target = target;
            this.into = target;
            this.key = null;
            this.wanted = flow;
            this.look = source.liquid().look();
            this.fluidColor = source.liquid().color();
            this.from.set(PourStreams.spout(source));
            this.to.set(PourStreams.landing(target, this.from));
        }

        /**
         * Leaves endpoints, colour and look unset; feed always calls aim right after this
         * constructor.
         */
        Stream(final String key, final float flow) {
            this.source = null;
            this.target = null;
            this.key = key;
            this.wanted = flow;
        }

        /** Re-point a live ribbon: endpoints, colour and which tank it lands in. Ignored once cut. */
        void aim(final Vector3fc from, final Vector3fc to, final int color, final NodeInstance into) {
            if (this.cut) return;
            this.from.set(from);
            this.to.set(to);
            this.fluidColor = color;
            this.look = LiquidLook.of(color);
            // into is kept only if it has a liquid, so land can use into.liquid() without checking
            // it again.
            this.into = into != null && into.liquid() != null ? into : null;
        }

        /**
         * Advance the stream. While uncut and tied to a source node, the endpoints and colour follow that node.
         * The head runs down the fall at a speed set by the drop height; once cut, the tail follows.
         * @return true when the tail has reached the landing point and the stream can be forgotten.
         */
        boolean update(final float dt, final ClientStation station, final PourOptions options) {
            this.silence += dt;
            // With a 0.2 s limit, a stream fed last at time 0 loses its wanted flow on the first
            // update that takes silence above 0.2, and is cut in that same call.
            if (this.silence > PourStreams.STALE) this.wanted = 0.0F;
            if (!this.cut && this.source != null) {
                this.from.set(PourStreams.spout(this.source));
                this.to.set(PourStreams.landing(this.target, this.from));
                this.fluidColor = this.source.liquid().color();
                if (this.source.liquid().look() != null) this.look = this.source.liquid().look();
            }
            // The flow eases toward what the pour asks for, so it thins and swells instead of popping.
            this.flow = Easing.approach(this.flow, this.wanted, 0.05F, dt);
            // Free-fall time is sqrt(2h/g) with the drop clamped to at least 0.5; for h = 10 that
            // is sqrt(20/170) ≈ 0.34 s.
            final float fall = Math.max(0.05F, (float) Math.sqrt(2.0F * Math.max(0.5F, this.from.y - this.to.y) / GRAVITY));
            // The head moves one fall time per full length, so with dt = 0.05 and a fall of 0.34 s
            // it advances about 0.146 per update and arrives in about seven updates.
            final float reach = dt / fall;
            this.head = Math.min(1.0F, this.head + reach);
            if (this.wanted <= 0.0F) this.cut = true;
            // The tail moves at the same rate as the head, so a cut stream disappears one fall
            // time after the cut.
            if (this.cut) this.tail = Math.min(1.0F, this.tail + reach);
            // Landing effects run only while liquid is actually arriving: the head has reached the
            // bottom and the tail has not yet passed it.
            if (this.head >= 1.0F && this.tail < 1.0F) land(dt, station, options);
            // A cut stream is removed only after its tail reaches 1, so it finishes falling
            // instead of vanishing.
            return this.cut && this.tail >= 1.0F;
        }

        /** The pour hits its landing point: stir the receiving liquid and spawn droplets, splashes and bubbles.
         * Drops come more often the stronger the flow. */
        private void land(final float dt, final ClientStation station, final PourOptions options) {
            // Effects keep a floor of 0.15 strength, so a thinning stream still splashes a little.
            final float force = Math.max(this.flow, 0.15F);
            if (this.into != null) {
                // Where in the tank's inner box it lands, as 0..1 coordinates across the surface.
                final Vector3f local = this.into.matrix().invert(new Matrix4f()).transformPosition(new Vector3f(this.to));
                final Box inner = this.into.definition().tank().orElseThrow().inner();
                final float u = (local.x - inner.from().x()) / Math.max(0.01F, inner.to().x() - inner.from().x());
                // v is flipped so that it runs opposite to local z; both divisions are floored at
                // 0.01 so a flat inner box cannot divide by zero.
                final float v = 1.0F - (local.z - inner.from().z()) / Math.max(0.01F, inner.to().z() - inner.from().z());
                // Nudge the surface near the landing point, slightly jittered, scaled by the flow.
                this.into.liquid().impulse(u + ((float) Math.random() - 0.5F) * 0.05F, v + ((float) Math.random() - 0.5F) * 0.05F, force * 7.0F * dt);
            }
            this.drop -= dt;
            if (this.drop > 0.0F) return;
            // The drop interval shrinks with force: 0.05 s at force 1 and 0.135 s at the 0.15
            // floor.
            this.drop = 0.05F + 0.10F * (1.0F - force);
            // Each channel is halved and raised by 112, giving an opaque, paler tint; red 255
            // becomes 127 + 112 = 239, and red 0 becomes 112.
            final int tint = 0xFF000000 | (((this.fluidColor >> 16) & 0xFF) / 2 + 112) << 16 | (((this.fluidColor >> 8) & 0xFF) / 2 + 112) << 8 | ((this.fluidColor & 0xFF) / 2 + 112);
            if (!options.stream()) {
                // Droplets are sent from the spout with four times the spout-to-landing offset;
                // they are skipped when options.stream() is true.
                final Vector3f trail = new Vector3f(this.to).sub(this.from).mul(4.0F);
                station.spawnParticles(DiegesisParticles.DROPLET, this.from, trail, 0.1F, 2, tint);
            }
            // A splash fires on about 55% of drop batches and rises faster with force: 7 + 6 ×
            // force upward.
            if (Math.random() < 0.55) {
                station.spawnParticles(DiegesisParticles.SPLASH, this.to, new Vector3f(0.0F, 7.0F + 6.0F * force, 0.0F), 0.45F, 1, tint);
            }
            // Bubbles need a receiving tank that is more than 1% full, and their chance per batch
            // is 0.3 × force.
            if (this.into != null && Math.random() < 0.3 * force && this.into.liquid().fraction() > 0.01F) {
                station.spawnInLiquid(DiegesisParticles.BUBBLE, this.into.id(), 1, 0, new Vector3f(0.0F, 4.0F, 0.0F));
            }
        }

        /** World position of the stream at parameter {@code t} along its parabolic fall, with a sway that grows
         * down the fall and for thinner flow. */
        private void at(final float t, final float time, final float flow, final Vector3f out) {
            // x and z move linearly in t while y uses t², like a projectile with constant
            // horizontal speed, so the ribbon starts nearly level under the spout and steepens
            // toward the landing point.
            out.set(this.from.x + (this.to.x - this.from.x) * t, this.from.y + (this.to.y - this.from.y) * t * t, this.from.z + (this.to.z - this.from.z) * t);
            // Sway is zero at the spout and largest at t = 1, where it is 0.10 at full flow and
            // 0.226 at flow 0.1.
            final float wobble = t * (0.10F + 0.14F * (1.0F - flow));
            out.x += (float) Math.sin(t * 9.0F - time * 17.0F) * wobble;
            out.z += (float) Math.cos(t * 7.0F - time * 13.0F) * wobble;
        }

        void render(final PoseStack pose, final MultiBufferSource buffers, final Vector3fc cameraPos,
                    final int light, final float baseWidth) {
            // Nothing is drawn before the look is known or once the tail has caught up with the
            // head.
            if (this.look == null || this.head <= this.tail) return;
            final TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(this.look.sprite());
            // Drawn on the translucent block sheet; emissive liquids are drawn at full brightness.
            final VertexConsumer consumer = buffers.getBuffer(Sheets.translucentCullBlockSheet());
            final PoseStack.Pose last = pose.last();
            // The light value passed in is used unless the look is emissive.
            final int packed = this.look.emissive() ? LightTexture.FULL_BRIGHT : light;
            // Time wraps every 100 seconds, which keeps the float small enough for the sine phases
            // below.
            final float time = Util.getMillis() % 100000L / 1000.0F;
            final float flow = Math.max(0.1F, Math.min(1.0F, this.flow));
            // Width grows with the square root of flow, clamped to 0.1..1, so flow 0.25 gives half
            // of baseWidth.
            final float width = baseWidth * (float) Math.sqrt(flow);
            final float r = ((this.fluidColor >> 16) & 0xFF) / 255.0F;
            final float g = ((this.fluidColor >> 8) & 0xFF) / 255.0F;
            final float b = (this.fluidColor & 0xFF) / 255.0F;
            // Alpha never falls below 0.72, even when the fluid colour is transparent.
            final float alpha = Math.max(0.72F, (this.fluidColor >>> 24) / 255.0F);
            // The side vector is perpendicular to both each segment and this one vector, so a
            // single direction serves the whole ribbon.
            final Vector3f toCamera = new Vector3f(cameraPos).negate();
            final Vector3f a = new Vector3f();
            final Vector3f b2 = new Vector3f();
            final Vector3f tangent = new Vector3f();
            final Vector3f side = new Vector3f();
            final Vector3f sideB = new Vector3f();
            // Segments split the drawn span evenly, so a short span just after a cut still gets
            // all twelve quads.
            for (int i = 0; i < PourStreams.SEGMENTS; i++) {
                final float t0 = this.tail + (this.head - this.tail) * i / (float) PourStreams.SEGMENTS;
                final float t1 = this.tail + (this.head - this.tail) * (i + 1) / (float) PourStreams.SEGMENTS;
                at(t0, time, flow, a);
                at(t1, time, flow, b2);
                tangent.set(b2).sub(a);
                // Segments shorter than 1e-4 are skipped because normalizing their zero-length
                // cross product would give NaN vertices.
                if (tangent.lengthSquared() < 1.0E-8F) continue;
                tangent.cross(toCamera, side).normalize();
                sideB.set(side);
                // Half width tapers as 1/sqrt(1 + 3t), so the ribbon is half as wide at the
                // landing point as at the spout.
                final float wA = width * 0.5F / (float) Math.sqrt(1.0F + 3.0F * t0);
                final float wB = width * 0.5F / (float) Math.sqrt(1.0F + 3.0F * t1);
                // A brightness pulse that travels down the stream over time.
                final float flareA = 1.0F + 0.16F * (float) Math.sin(t0 * 13.0F - time * 21.0F);
                final float flareB = 1.0F + 0.16F * (float) Math.sin(t1 * 13.0F - time * 21.0F);
                // Three bands per segment, each a quad wound tail-left, tail-right, head-right,
                // head-left, so the transparent edges sit outside the nearly solid middle.
                for (int band = 0; band < PourStreams.ACROSS.length - 1; band++) {
                    final float a0 = PourStreams.ACROSS[band];
                    final float a1 = PourStreams.ACROSS[band + 1];
                    final float ca = PourStreams.SOLID[band];
                    final float cb = PourStreams.SOLID[band + 1];
                    // The flare can push colour channels above 1; corner clamps them.
                    corner(consumer, last, sprite, a, side, a0 * wA, a0, t0, time, r * flareA, g * flareA, b * flareA, alpha * ca, packed);
                    corner(consumer, last, sprite, a, side, a1 * wA, a1, t0, time, r * flareA, g * flareA, b * flareA, alpha * cb, packed);
                    corner(consumer, last, sprite, b2, side, a1 * wB, a1, t1, time, r * flareB, g * flareB, b * flareB, alpha * cb, packed);
                    corner(consumer, last, sprite, b2, side, a0 * wB, a0, t1, time, r * flareB, g * flareB, b * flareB, alpha * ca, packed);
                }
            }
        }

        /**
         * Emits one vertex offset sideways from a point on the stream, with its colour, light and
         * a texture coordinate picked from the sprite.
         */
        private static void corner(final VertexConsumer consumer, final PoseStack.Pose last, final TextureAtlasSprite sprite,
                                   final Vector3f point, final Vector3f side, final float offset, final float across,
                                   final float t, final float time, final float r, final float g, final float b,
                                   final float alpha, final int light) {
            // The pose matrix is applied after the side offset, so the offset is in the same space
            // as the stream points.
            final Vector3f warped = last.pose().transformPosition(point.x + side.x * offset, point.y + side.y * offset, point.z + side.z * offset, new Vector3f());
            // Every vertex gets the pose's up normal, so all vertices share one normal and
            // lighting does not change across the strip.
            final Vector3f normal = last.normal().transform(0.0F, 1.0F, 0.0F, new Vector3f());
            // V follows a triangle wave along the stream that scrolls with time, so the texture appears to flow.
            final float vary = t * 1.5F - time * 2.4F;
            // The wave runs from 0.02 to 0.98 of the sprite height (|f − 0.5| × 1.92 + 0.02),
            // keeping sampling inside the sprite on the atlas.
            final float vphase = 0.02F + Math.abs(vary - (float) Math.floor(vary) - 0.5F) * 1.92F;
            // U samples only the middle fifth of the sprite width: across −1..1 maps to 0.4..0.6.
            final float u = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5F + across * 0.1F);
            final float v = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * vphase;
            // Colour channels are clamped to 1, alpha to 0..1.
            final int argb = FastColor.ARGB32.colorFromFloat(Math.max(0.0F, Math.min(alpha, 1.0F)), Math.min(r, 1.0F), Math.min(g, 1.0F), Math.min(b, 1.0F));
            consumer.addVertex(warped.x, warped.y, warped.z, argb, u, v, OverlayTexture.NO_OVERLAY, light, normal.x, normal.y, normal.z);
        }
    }

    /** World position of a node's tank spout — the point a pour leaves from. */
    public static Vector3f spout(final NodeInstance node) {
        // Optional.orElseThrow throws when the node has no tank binding, so only nodes with a tank
        // can be pour sources.
        return node.matrix().transformPosition(new Vector3f(node.definition().tank().orElseThrow().spout().get()));
    }

    /**
     * Where a stream from {@code from} lands in the target tank: straight below it, clamped to the inner box
     * with a margin, at the height of the tank's current liquid surface.
     */
    public static Vector3f landing(final NodeInstance target, final Vector3fc from) {
        final TankBinding tank = target.definition().tank().orElseThrow();
        final Box inner = tank.inner();
        final Matrix4f world = target.matrix();
        // The spout is moved into the target's local space, so the clamp below works against the
        // axis-aligned inner box.
        final Vector3f local = world.invert(new Matrix4f()).transformPosition(new Vector3f(from));
        // The margin is a quarter of the inner width, capped at 0.6: an inner width of 2 gives
        // 0.5, and a width of 4 gives 0.6.
        final float markW = Math.min(0.6F, (inner.to().x() - inner.from().x()) * 0.25F);
        final float markD = Math.min(0.6F, (inner.to().z() - inner.from().z()) * 0.25F);
        local.x = Math.max(inner.from().x() + markW, Math.min(inner.to().x() - markW, local.x));
        local.z = Math.max(inner.from().z() + markD, Math.min(inner.to().z() - markD, local.z));
        // Height follows the fill fraction: at 0 the landing point is on the inner floor, and at
        // 0.5 it is halfway up the inner box.
        local.y = inner.from().y() + (inner.to().y() - inner.from().y()) * target.liquid().fraction();
        return target.matrix().transformPosition(local);
    }
}
