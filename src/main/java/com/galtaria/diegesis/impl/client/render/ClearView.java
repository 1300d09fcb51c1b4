/*
 * Fades particles and entities that lie between the camera and the focused station's target. begin
 * runs once per frame and stores, in static fields read by every later query, the view-space axis
 * to the target, its length, the cone's radius and softness, and the focus blend. When no focus is
 * active the strength is zero and every query returns full alpha. A particle asks particleFade for
 * its alpha and registers itself, so its change is undone before the next particle. For entities,
 * entity names the one being drawn and buffers wraps the buffer source, redrawing entity-format
 * types through a ghost type with each vertex's alpha scaled.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.scene.ClearViewOptions;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.focus.FocusController;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Fades whatever stands between the camera and the focused station's target.
 *
 * <p>The fade is computed in view space from a cone along the view axis, widening from the lens
 * to the target's radius and easing out a little past the target. Particles have their alpha
 * lowered, and entities are drawn into ghost render types through a buffer that scales alpha.
 */
public final class ClearView {
    /**
     * Cone radius at the lens in blocks; it widens linearly to the target's radius.
     */
    private static final float NEAR_RADIUS = 0.2F;
    /**
     * Distance past the target, in blocks, over which the fade eases out.
     */
    private static final float BEHIND = 0.5F;
    /**
     * Pulls the texture id out of a render type's string form.
     */
    private static final Pattern TEXTURE = Pattern.compile("Optional\\[([a-z0-9_.-]+:[a-z0-9_/.-]+)]");
    /**
     * Ghost type for each render type, or empty when it has none, so each type's string is parsed
     * only once.
     */
    private static final Map<RenderType, Optional<RenderType>> GHOSTS = new HashMap<>();
    /**
     * Decided once, when the class loads.
     */
    private static final boolean STRICT_RENDERER = strictRenderer();

    /**
     * Scratch objects reused by every query without copying, so queries must not run concurrently.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Vector3f AXIS = new Vector3f();
    private static final Vector3f POINT = new Vector3f();

    /**
     * Fade amount from 0 to 1, and zero turns all fading off.
     */
    private static float strength;
    /**
     * View-space distance from the lens to the target.
     */
    private static float length;
    /**
     * Cone radius at the target and edge softness, both in blocks.
     */
    private static float radius;
    private static float soft;
    private static boolean entities;
    private static boolean particles;
    /**
     * Camera position at begin; entity boxes are made relative to it before going into view space.
     */
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    /// The entity whose model is being drawn, which is what the buffers are handed out for.
    private static Entity current;
    /// The particle whose tint was lowered, restored before the next one is considered.
    private static FadingParticle faded;

    private ClearView() {
    }

    /// Loads the shot, with the blend it will be drawn at.
    ///
    /// Without an active focus the strength stays at zero and nothing is faded.
    public static void begin(Matrix4f view, Camera camera) {
        // Reset first, so any early return leaves fading off for this frame.
        strength = 0.0F;
        FocusController focus = FocusController.get();
        ClientStation station = focus.station();
        if (!focus.isActive() || station == null || station.scene() == null) {
            return;
        }
        ClearViewOptions options = station.scene().definition().clearView();
        Vec3 eye = camera.getPosition();
        Vector3fc looked = focus.baseTarget();
        Vec3 target = station.toWorld(looked.x(), looked.y(), looked.z());
        VIEW.set(view);
        // Only the rotation part of the view matrix is applied, which turns the lens-to-target
        // offset into a view-space offset.
        VIEW.transformDirection(AXIS.set((float) (target.x - eye.x), (float) (target.y - eye.y),
                (float) (target.z - eye.z)));
        length = AXIS.length();
        // A target nearer than 0.01 gives no usable axis, so nothing fades.
        if (length < 0.01F) {
            return;
        }
        AXIS.div(length);
        cameraX = eye.x;
        cameraY = eye.y;
        cameraZ = eye.z;
        // Options are given in sixteenths of a block, so a radius of 8 becomes 0.5 blocks.
        radius = options.radius() / 16.0F;
        soft = options.soft() / 16.0F;
        entities = options.entities();
        particles = options.particles();
        strength = focus.blend();
    }

    /// The fade at a view-space point: 1 outside the cone toward the target, lower inside it.
    private static float fade(float x, float y, float z) {
        // Distance of the point along the axis; points behind the lens or more than BEHIND past
        // the target are left alone.
        float along = x * AXIS.x + y * AXIS.y + z * AXIS.z;
        if (along <= 0.0F || along >= length + BEHIND) {
            return 1.0F;
        }
        float dx = x - AXIS.x * along;
        float dy = y - AXIS.y * along;
        float dz = z - AXIS.z * along;
        // With radius 1 and the point at half the length, the width is 0.2 + 0.8·0.5 = 0.6.
        float width = NEAR_RADIUS + (radius - NEAR_RADIUS) * Math.min(1.0F, along / length);
        // Full inside the width, falling to zero over soft blocks beyond it.
        float inside = 1.0F
                - smooth(((float) Math.sqrt(dx * dx + dy * dy + dz * dz) - width) / soft);
        if (along > length) {
            // Past the target, the fade eases back to none over BEHIND.
            inside *= 1.0F - smooth((along - length) / BEHIND);
        }
        // With strength 0.5, a point fully inside the cone keeps half its alpha.
        return 1.0F - strength * inside;
    }

    /// The falloff the edges are eased with.
    private static float smooth(float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        // Smoothstep: 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /// Names the entity about to be drawn, so the buffers can be chosen for it.
    public static void entity(Entity entity) {
        // Kept until the next call, and read by buffers.
        current = entity;
    }

    /// Substitutes fading buffers while an entity near the view axis is being drawn.
    ///
    /// The buffers are handed back unchanged when nothing fades, entities are not cleared, the
    /// renderer is strict, no entity is named, shadows are being drawn, or the entity's box cannot
    /// reach the faded cone. Types without a ghost counterpart are passed through as well.
    public static MultiBufferSource buffers(MultiBufferSource buffers) {
        if (strength <= 0.0F || !entities || STRICT_RENDERER || current == null
                || ShaderShadows.drawing() || !mayBeInside(current.getBoundingBox())) {
            return buffers;
        }
        // Resolved per requested type; each request gets its own Fading wrapper holding that
        // type's ghost buffer.
        return type -> {
            Optional<RenderType> ghost = GHOSTS.computeIfAbsent(type, ClearView::ghostOf);
            if (ghost.isEmpty()) {
                return buffers.getBuffer(type);
            }
            KeptTypes.keep(buffers, type);
            Fading fading = new Fading();
            fading.delegate = buffers.getBuffer(ghost.get());
            return fading;
        };
    }

    /// Whether Sodium's vertex writer is present without {@code canUseIntrinsics}; entity fading
    /// is then left off.
    private static boolean strictRenderer() {
        try {
            Class<?> vertexBufferWriter = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter", false,
                    ClearView.class.getClassLoader());
            vertexBufferWriter.getMethod("canUseIntrinsics");
            return false;
        } catch (ClassNotFoundException e) {
            // Without the writer class, entity fading stays on.
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    /// Whether a box could reach into the faded cone.
    private static boolean mayBeInside(AABB box) {
        Vec3 center = box.getCenter();
        // Reach is the box's mean edge length, at least 1, plus the softness, a generous bound on
        // how far the entity can extend from its centre.
        float reach = (float) Math.max(box.getSize(), 1.0) + soft;
        VIEW.transformDirection(POINT.set((float) (center.x - cameraX), (float) (center.y - cameraY),
                (float) (center.z - cameraZ)));
        float along = POINT.dot(AXIS);
        // The same along-axis bounds as fade, widened by reach at both ends.
        if (along < -reach || along > length + BEHIND + reach) {
            return false;
        }
        // Subtracting the along-axis part in place leaves POINT holding the perpendicular offset.
        float distance = POINT.fma(-along, AXIS).length();
        // Compared against the target radius, the widest the cone gets.
        return distance < radius + reach;
    }

    /// The ghost type drawing the same texture, or nothing where the type is not of the entity
    /// format or names no texture.
    private static Optional<RenderType> ghostOf(RenderType type) {
        // Only types in the entity vertex format can be redrawn through a ghost type.
        if (type.format() != DefaultVertexFormat.NEW_ENTITY) {
            return Optional.empty();
        }
        // Types whose string form names no texture get no ghost.
        Matcher matcher = TEXTURE.matcher(type.toString());
        return matcher.find() ? Optional.of(DiegesisRenderTypes.ghostEntity(
                ResourceLocation.parse(matcher.group(1)))) : Optional.empty();
    }

    /// The alpha a particle is being drawn at: lowered where it stands in front of the lens.
    public static float particleFade(double x, double y, double z) {
        // Restores the previous particle first, so at most one particle is lowered at a time.
        restoreParticle();
        if (strength <= 0.0F || !particles) {
            return 1.0F;
        }
        // Coordinates are used directly as offsets from the camera; nothing is subtracted here.
        VIEW.transformDirection(POINT.set((float) x, (float) y, (float) z));
        return fade(POINT.x, POINT.y, POINT.z);
    }

    public static void fadedParticle(FadingParticle particle) {
        // Remembered so the next particleFade or restoreParticle call can put its alpha back.
        faded = particle;
    }

    /// Puts the last faded particle back to its own alpha.
    public static void restoreParticle() {
        FadingParticle particle = faded;
        if (particle != null) {
            // Cleared before restoring, so a nested call cannot restore the same particle twice.
            faded = null;
            particle.diegesis$restore();
        }
    }

    /// A particle whose alpha was lowered and can be put back.
    public interface FadingParticle {
        void diegesis$restore();
    }

    /// A buffer that scales the alpha of whatever it is handed by the fade at the point being drawn.
    private static final class Fading implements VertexConsumer {
        private VertexConsumer delegate;
        /**
         * Fade for the vertex being built, set from its position.
         */
        private float fade = 1.0F;

        private void look(float x, float y, float z) {
            // Positions go straight through the view rotation, so they are treated as
            // camera-relative.
            VIEW.transformDirection(POINT.set(x, y, z));
            fade = ClearView.fade(POINT.x, POINT.y, POINT.z);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The position sets the fade that the following setColor applies, so position must
            // come before color for each vertex.
            look(x, y, z);
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // At fade 0.4, alpha 255 becomes 102.
            delegate.setColor(red, green, blue, Math.round(alpha * fade));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay,
                              int light, float normalX, float normalY, float normalZ) {
            look(x, y, z);
            // The top byte of the packed color is alpha, and the unsigned shift reads 0xFF as 255.
            int alpha = Math.round((color >>> 24) * fade);
            // Red, green and blue are kept; only alpha is replaced.
            delegate.addVertex(x, y, z, (alpha << 24) | (color & 0xFFFFFF), u, v, overlay, light,
                    normalX, normalY, normalZ);
        }
    }
}
