package com.galtaria.diegesis.impl.client.focus;

import com.mojang.blaze3d.platform.Window;
import com.galtaria.diegesis.api.scene.CameraRig;
import com.galtaria.diegesis.api.scene.CameraShot;
import com.galtaria.diegesis.api.scene.HudOptions;
import com.galtaria.diegesis.api.scene.InterfaceOptions;
import com.galtaria.diegesis.api.scene.InventoryDrawer;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.station.Authority;
import com.galtaria.diegesis.impl.client.ClientRegistry;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.anim.Easing;
import com.galtaria.diegesis.impl.client.hud.HudSlide;
import com.galtaria.diegesis.impl.client.menu.MenuSession;
import com.galtaria.diegesis.impl.client.render.ClearBlocks;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.platform.ClientPlatform;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The camera director: dollies the camera from where you stood to a station's seat, then back,
 * along a little arc. Client-only.
 *
 * <p>Looking around blends the seat shot toward a glance shot.
 */
public final class FocusController {

    private static final FocusController INSTANCE = new FocusController();
    /** The least the approach bows up off the chord, and its bow as a share of the travel. */
    private static final double ARC_HEIGHT = 0.12, ARC_SHARE = 0.1;
    /** Share of the approach over which the hand leaves, and the progress past which it counts as gone. */
    private static final float HAND_SHARE = 0.3f, HAND_GONE = 0.45f;
    /** How quickly the base shot settles onto the seat shot. */
    private static final float SEAT_GLIDE = 8f;

    private enum Phase { IDLE, ENTERING, FOCUSED, EXITING }

    private ClientStation station;
    private Phase phase = Phase.IDLE;
    /** Whether the server has granted this focus yet (server-authority screens wait for its nod). */
    private boolean confirmed;
    /** 0 → 1 across the current flight; its plan depends on the phase it was started in. */
    private float progress;
    private long lastFrameNanos;
    private boolean savedHideGui;
    private float startYaw, startPitch;
    private float eyeYaw, eyePitch;

    /** The base shot the view settles toward the seat shot each frame. */
    private final Vector3f basePosition = new Vector3f();
    private final Vector3f baseTarget = new Vector3f();
    /** The offset being eased in toward {@link ClientStation#cameraMove()}. */
    private final Vector3f move = new Vector3f();

    /** A goOver crossfades from this pose; null while you first descend onto the object. */
    private CameraPose flightFrom;
    private double flightFromFov;
    /** The object we came over from while the goOver is still running. */
    private ClientStation flightFromStation;
    private float flightTime;
    /** Whether this goOver started while another was running — its arrival eases out instead. */
    private boolean flightOnward;

    /** A closing focus leaves from here instead of climbing back to where you stood. */
    private CameraPose exitFrom;
    private double exitFromFov;

    private CameraPose lastPose;
    private double lastFov;

    private FocusController() {
    }

    public static FocusController get() {
        return INSTANCE;
    }

    public boolean isActive() {
        return phase != Phase.IDLE;
    }

    /** Whether the focus owns the screen: on the way in or focused, when any screen open is its own. */
    public boolean holdsScreen() {
        return phase == Phase.ENTERING || phase == Phase.FOCUSED;
    }

    /**
     * Whether vanilla's camera overlays are to be drawn although the gui is hidden: the focus hid
     * it, not the player.
     */
    public boolean drawsCameraOverlays() {
        return phase != Phase.IDLE && !savedHideGui && Minecraft.getInstance().options.hideGui;
    }

    /** Whether the focus is on its way out. */
    public boolean isExiting() {
        return phase == Phase.EXITING;
    }

    /** Whether a menu may currently be clicked: the approach must have arrived and the server heard. */
    public boolean isInteractive() {
        if (!confirmed) return false;
        if (phase == Phase.FOCUSED) return true;
        // The click point only shows during the approach when the rig schedules one. A goOver
        // waits for its arrival.
        float from = rig().interactiveAt();
        return phase == Phase.ENTERING && flightFrom == null && from < 1 && progress >= from;
    }

    public ClientStation station() {
        return station;
    }

    /** Begins the approach. {@code awaitConfirm} for menus that defer focus to the server. */
    public void begin(ClientStation target, boolean awaitConfirm) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        target.setOpenedByUse(true);

        // The object was clicked again before the return flight ended — resume the flight toward
        // it instead of opening a second camera.
        if (phase == Phase.EXITING && station != null && station.pos().equals(target.pos())) {
            station = target;
            float pos = blend();
            startYaw = eyeYaw;
            startPitch = eyePitch;
            exitFrom = null;
            confirmed = !awaitConfirm;
            phase = Phase.ENTERING;
            // Keep the motion going from where it was.
            progress = Easing.flightInverse(pos);
            hudLeaves(mc);
            lastFrameNanos = Util.getNanos();
            if (confirmed) station.setFocusedInternal(true);
            openScreen(mc);
            return;
        }

        if (phase != Phase.IDLE) return;
        station = target;
        confirmed = !awaitConfirm;
        phase = Phase.ENTERING;
        progress = 0f;
        lastFrameNanos = Util.getNanos();
        startYaw = mc.gameRenderer.getMainCamera().getYRot();
        startPitch = mc.gameRenderer.getMainCamera().getXRot();
        savedHideGui = mc.options.hideGui;
        hudLeaves(mc);
        flightFrom = null;
        exitFrom = null;
        FocusInput.get().look().reset();
        FocusInput.get().neighbors().reset();
        FocusInput.get().gains().reset();
        // Descend straight onto the seat shot, not through whatever drift was left over.
        snapBaseShot();
        lookAtStation(player);
        if (confirmed) station.setFocusedInternal(true);
        openScreen(mc);
    }

    /** Tells camera mods to give way and opens the focus screen. */
    private static void openScreen(Minecraft mc) {
        CameraMods.giveWay();
        mc.setScreen(new FocusScreen());
    }

    /** Whether the focus is mid goOver. */
    public boolean isGoingOver() {
        return phase == Phase.ENTERING && flightFrom != null;
    }

    /**
     * Swaps the object on screen for another without a return flight: the flight starts from
     * the last camera pose.
     */
    public void goOver(ClientStation target, boolean awaitConfirm, float seconds) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Mid a goOver you may go over again, restarting toward the newest click.
        boolean onward = isGoingOver();
        if (player == null || (phase != Phase.FOCUSED && !onward) || station == null
                || lastPose == null) return;

        flightOnward = onward;
        FocusInput.get().cancel();
        FocusInput.get().look().reset();
        FocusInput.get().neighbors().reset();
        ClientStation left = station;
        boolean wasConfirmed = confirmed;
        target.setOpenedByUse(false);
        flightFrom = lastPose;
        flightFromFov = lastFov;
        flightFromStation = left;
        flightTime = seconds;
        station = target;
        confirmed = !awaitConfirm;
        phase = Phase.ENTERING;
        progress = 0f;
        lastFrameNanos = Util.getNanos();
        snapBaseShot();
        lookAtStation(player);
        // The object left behind is no longer focused.
        if (wasConfirmed) left.setFocusedInternal(false);
        if (confirmed) station.setFocusedInternal(true);
    }

    /** Progress of a goOver, easing from 0 to 1 over the flight. 1 whenever none is running. */
    public float goingOver() {
        return flightFrom == null ? 1 : blend();
    }

    /** Snaps the live glance base to the station's settled seat shot, for a flight to start from. */
    private void snapBaseShot() {
        CameraRig rig = rig();
        CameraShot shot = seatShot(rig);
        basePosition.set(shot != null ? shot.position() : rig.position());
        baseTarget.set(shot != null ? shot.target() : rig.target());
        move.set(station == null ? new Vector3f() : station.cameraMove());
    }

    /** The station's selected seat shot, if it names one that is still defined. */
    private CameraShot seatShot(CameraRig rig) {
        return station == null ? null
                : station.seat().map(seat -> rig.seats().get(seat)).orElse(null);
    }

    /** The server granted the focus. Stale if the focus has already moved on. */
    public void confirm(ClientStation target) {
        if (station == null || !station.pos().equals(target.pos())) return;
        if (phase == Phase.EXITING || phase == Phase.IDLE) return;
        station = target;
        if (!confirmed) {
            confirmed = true;
            station.setFocusedInternal(true);
        }
    }

    /**
     * The server's no for this exact object: the focus exits and the server is told.
     * Stale if the focus has already moved on.
     */
    public void abort(BlockPos pos) {
        if (station == null || !station.pos().equals(pos)) return;
        exit(true);
    }

    /**
     * The server closed the object; the flight home starts now without echoing a close back.
     * Stale if the focus has already moved on.
     */
    public void serverClosed(BlockPos pos) {
        if (station == null || !station.pos().equals(pos)) return;
        if (phase == Phase.IDLE) return;
        exit(false);
    }

    /** The screen just closed; start the return flight. */
    public void requestExit() {
        exit(true);
    }

    /**
     * Starts the return flight. {@code tellServer} is false for a close the server itself
     * initiated.
     */
    private void exit(boolean tellServer) {
        if (phase == Phase.IDLE || phase == Phase.EXITING) return;
        if (tellServer && station.type().authority() == Authority.SERVER) {
            ClientPlatform.INSTANCE.sendToServer(new Packets.Close());
        }
        if (station.type().authority() == Authority.MENU) MenuSession.get().leave(station);
        FocusInput.get().cancel();
        // Only a confirmed focus was marked focused.
        if (confirmed) station.setFocusedInternal(false);
        if (flightFrom != null && lastPose != null) {
            // Mid goOver: the return flight leaves from the current pose.
            exitFrom = lastPose;
            exitFromFov = lastFov;
            flightFrom = null;
            progress = 1f;
        } else if (phase == Phase.ENTERING) {
            progress = 1 - Easing.flightInverse(1 - blend());
        }
        phase = Phase.EXITING;
        Minecraft mc = Minecraft.getInstance();
        if (!savedHideGui && sliding()) {
            // Slide the hud back in.
            mc.options.hideGui = false;
            HudSlide.in(hud());
        }
        // Close the focus screen too.
        if (mc.screen instanceof FocusScreen) mc.setScreen(null);
    }

    /** The hud slides out when the scene asks for it; otherwise it is hidden outright. */
    private void hudLeaves(Minecraft mc) {
        HudSlide.keepHotbar(station != null && station.scene() != null
                && station.scene().definition().inventoryDrawer().map(InventoryDrawer::keepsHotbar).orElse(false));
        if (!savedHideGui && sliding()) {
            mc.options.hideGui = false; // keep the hud drawn while it slides out
            HudSlide.out(hud());
        } else {
            mc.options.hideGui = true;
        }
    }

    /** Whether the hud slides rather than being hidden at once. */
    private boolean sliding() {
        return options().hideHud() && hud().slide();
    }

    private HudOptions hud() {
        return station != null && station.scene() != null
                ? station.scene().definition().hud() : HudOptions.DEFAULT;
    }

    /** Restores world state if the camera is torn down mid-flight. */
    public void reset() {
        if (phase != Phase.IDLE) Minecraft.getInstance().options.hideGui = savedHideGui;
        HudSlide.reset();
        MenuSession.get().reset();
        FocusInput.get().cancel();
        FocusInput.get().look().reset();
        phase = Phase.IDLE;
        station = null;
        confirmed = false;
        flightFrom = null;
        flightFromStation = null;
        exitFrom = null;
        lastPose = null;
        ClearBlocks.clear();
    }

    /** Advances the flight and handles the exit feedbacks. Call once per rendered frame. */
    public void frame() {
        HudSlide.frame();
        if (phase == Phase.IDLE) return;
        // A slide out has finished: now the ordinary hide takes over.
        if (phase != Phase.EXITING && HudSlide.gone() && !Minecraft.getInstance().options.hideGui) {
            Minecraft.getInstance().options.hideGui = true;
        }
        long now = Util.getNanos();
        float dt = Math.min((now - lastFrameNanos) / 1.0e9f, 0.1f);
        lastFrameNanos = now;

        FocusInput.get().look().advance(dt);

        // Glide the drifted base shot back to the settled seat.
        CameraRig rig = rig();
        CameraShot seat = seatShot(rig);
        float drain = 1 - (float) Math.exp(-dt * SEAT_GLIDE);
        basePosition.lerp(seat != null ? seat.position() : rig.position(), drain);
        baseTarget.lerp(seat != null ? seat.target() : rig.target(), drain);
        if (station != null) move.lerp(station.cameraMove(), drain);

        float duration = Math.max(flightFrom != null ? flightTime : rig.transition(), 0.01f);
        Minecraft mc = Minecraft.getInstance();
        if (phase == Phase.ENTERING) {
            progress = Math.min(1f, progress + dt / duration);
            if (progress >= 1f) {
                phase = Phase.FOCUSED;
                flightFrom = null;
                flightFromStation = null;
                flightOnward = false;
            }
        } else if (phase == Phase.EXITING) {
            progress = Math.max(0f, progress - dt / duration);
            if (progress <= 0f) {
                mc.options.hideGui = savedHideGui;
                phase = Phase.IDLE;
                station = null;
                flightFromStation = null;
                exitFrom = null;
                lastPose = null;
                ClearBlocks.clear();
                return;
            }
        }
        ClearBlocks.keep(station, flightFromStation, dt);
        // Closed from outside (Esc): the flight still comes home.
        if ((phase == Phase.FOCUSED || phase == Phase.ENTERING)
                && !(mc.screen instanceof FocusScreen) && !ClientRegistry.isChildScreen(mc.screen)) {
            exit(true);
        }
        // A missing or dead player must not strand the camera.
        if (mc.player == null || !mc.player.isAlive()) exit(true);
    }

    // ---- view math --------------------------------

    public CameraRig rig() {
        if (station == null || station.scene() == null) return CameraRig.DEFAULT;
        SceneDefinition scene = station.scene().definition();
        return scene.camera();
    }

    public InterfaceOptions options() {
        return station == null || station.scene() == null ? InterfaceOptions.DEFAULT
                : station.scene().definition().ui();
    }

    /** The settled base target, mirrored and offset by the camera move. */
    public Vector3fc baseTarget() {
        return mirrored(new Vector3f(baseTarget)).add(move);
    }

    /** Mirrors a point on x across the station's camera mirror plane, if it has one ({@link ClientStation#cameraMirror()}). */
    private Vector3f mirrored(Vector3f point) {
        float plane = station == null ? Float.NaN : station.cameraMirror();
        if (!Float.isNaN(plane)) {
            point.x = 2 * plane - point.x;
        }
        return point;
    }

    /** Eased transition progress of the current flight. */
    public float blend() {
        if (flightFrom != null) return flightOnward ? Easing.outCubic(progress) : Easing.flight(progress);
        return phase == Phase.EXITING
                ? 1 - Easing.flight(1 - progress)
                : Easing.flight(progress);
    }

    /**
     * How much the scene has formed around you, 0 out in the world and 1 once framed. A goOver
     * counts as already arrived.
     */
    public float arrival() {
        if (phase == Phase.IDLE) return 0f;
        return phase == Phase.FOCUSED || flightFrom != null ? 1f : blend();
    }

    /**
     * How far the hand has left the scene, 0 with it in view and 1 once it is gone — its own
     * smoothstep over the first part of the approach, not {@link #blend}.
     */
    public float handAway() {
        if (phase == Phase.IDLE) return 0f;
        if (phase == Phase.FOCUSED || flightFrom != null) return 1f;
        float x = Mth.clamp(progress / HAND_SHARE, 0f, 1f);
        return x * x * (3 - 2 * x);
    }

    /**
     * Whether the player's hand is gone from the scene — true from early in the approach until
     * the return flight falls back below that point.
     */
    public boolean isHandGone() {
        return phase == Phase.FOCUSED || flightFrom != null
                || (phase != Phase.IDLE && progress >= HAND_GONE);
    }

    /** World pose of the dolly move for this frame, or null when not in a station. */
    public CameraPose cameraPose(Vec3 playerEye, float playerYaw, float playerPitch) {
        if (phase == Phase.IDLE || station == null) return null;
        this.eyeYaw = playerYaw;
        this.eyePitch = playerPitch;

        float t = blend();
        CameraPose to = rigPose();
        CameraPose from;
        if (flightFrom != null) {
            from = flightFrom; // a goOver crossfades between two looks at different objects
        } else if (phase == Phase.EXITING) {
            from = new CameraPose(playerEye, playerYaw, playerPitch); // climb back to where you stood
            if (exitFrom != null) to = exitFrom; // unless we came through another object first
        } else {
            from = new CameraPose(playerEye, startYaw, startPitch);
        }
        Vec3 chord = to.position().subtract(from.position());
        Vec3 pos = from.position().add(chord.scale(t)).add(arc(chord).scale(Math.sin(Math.PI * t)));
        float yaw = from.yaw() + Mth.wrapDegrees(to.yaw() - from.yaw()) * t;
        float pitch = Mth.lerp(t, from.pitch(), to.pitch());
        lastPose = new CameraPose(pos, yaw, pitch);
        return lastPose;
    }

    /**
     * How much to bow the path at its middle: world up with the chord's part struck out, scaled
     * to the larger of {@link #ARC_HEIGHT} and {@link #ARC_SHARE} of the chord's length.
     */
    private static Vec3 arc(Vec3 chord) {
        double len = chord.length();
        if (len < 1.0e-4) return Vec3.ZERO;
        Vec3 dir = chord.scale(1 / len);
        Vec3 up = new Vec3(0, 1, 0).subtract(dir.scale(dir.y)); // up with the chord's part struck out
        double upLength = up.length();
        if (upLength < 1.0e-3) return Vec3.ZERO;
        return up.scale(Math.max(ARC_HEIGHT, len * ARC_SHARE) / upLength);
    }

    /** The world pose of the base shot, blended toward the inventory and glance shots. */
    private CameraPose rigPose() {
        CameraRig rig = rig();
        Vector3f camera = new Vector3f(basePosition);
        Vector3f target = new Vector3f(baseTarget);
        // The camera comes round to the inventory shot as the drawer opens.
        float reveal = inventoryShot();
        if (reveal > 0) {
            CameraShot drawer = rig.inventory().get();
            camera.lerp(drawer.position(), reveal);
            target.lerp(drawer.target(), reveal);
        }
        // A glance eases in around whatever the view is already looking at.
        Glance look = FocusInput.get().look();
        if (look.amount() > 0) {
            camera.lerp(look.shot().position(), look.amount());
            target.lerp(look.shot().target(), look.amount());
        }
        // All station-local; the station carries them into the world.
        mirrored(camera).add(move);
        mirrored(target).add(move);
        Vec3 pos = station.toWorld(camera.x(), camera.y(), camera.z());
        Vec3 dir = station.toWorld(target.x(), target.y(), target.z()).subtract(pos);
        // Yaw and pitch in Minecraft's camera convention.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)));
        return new CameraPose(pos, yaw, pitch);
    }

    public double fov(double fallback) {
        if (phase == Phase.IDLE) return fallback;
        CameraRig rig = rig();
        // A selected seat may carry its own zoom.
        CameraShot seat = seatShot(rig);
        float narrow = seat != null && seat.fov() > 0 ? seat.fov() : rig.fov();
        float reveal = inventoryShot();
        if (reveal > 0 && rig.inventory().get().fov() > 0) {
            narrow = Mth.lerp(reveal, narrow > 0 ? narrow : (float) fallback, rig.inventory().get().fov());
        }
        Glance look = FocusInput.get().look();
        if (look.amount() > 0 && look.shot().fov() > 0) {
            narrow = Mth.lerp(look.amount(), narrow > 0 ? narrow : (float) fallback, look.shot().fov());
        }
        // Keep the rig's horizontal view on windows narrower than it asks for.
        double target = narrow <= 0 ? fallback : keepWidth(narrow, rig.keepWidth());
        // Interpolate through the tangent of the half angle so the zoom meets both ends exactly.
        if (flightFrom != null) {
            // Leaving in the previous flight's FOV, arriving in this one's.
            lastFov = zoom(blend(), flightFromFov > 0 ? flightFromFov : target, target);
        } else if (phase == Phase.EXITING && exitFrom != null) {
            lastFov = zoom(blend(), fallback, exitFromFov);
        } else {
            lastFov = zoom(blend(), fallback, target);
        }
        return lastFov;
    }

    /**
     * The angle {@code t} of the way from {@code from} to {@code to}, interpolating the tangent
     * of the half angle geometrically.
     */
    private static double zoom(float t, double from, double to) {
        double a = Math.tan(Math.toRadians(Mth.clamp(from, 1, 179)) / 2);
        double b = Math.tan(Math.toRadians(Mth.clamp(to, 1, 179)) / 2);
        return 2 * Math.toDegrees(Math.atan(a * Math.pow(b / a, t)));
    }

    /**
     * The vertical fov that keeps the horizontal view of aspect {@code keep} at the current
     * window shape; unchanged when the window is at least that wide.
     */
    private static double keepWidth(double fov, float keep) {
        Window window = Minecraft.getInstance().getWindow();
        double aspect = window.getHeight() > 0 ? (double) window.getWidth() / window.getHeight() : keep;
        if (keep <= 0 || aspect >= keep) return fov;
        double wide = 2 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov) / 2) * keep / aspect));
        return Math.min(wide, 170); // capped
    }

    /** How far the inventory shot has swallowed the view, 0 unless the rig has an inventory shot. */
    private float inventoryShot() {
        if (station == null || rig().inventory().isEmpty() || phase == Phase.IDLE) return 0f;
        return Easing.inOutCubic(FocusInput.get().inventoryReveal());
    }

    /** Points the player's head at the station's center. */
    private void lookAtStation(LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 center = station.center().add(0, 0.3, 0);
        Vec3 dir = center.subtract(eye);
        player.setYRot((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z))));
        player.yHeadRot = player.getYRot();
    }

    /** Resolved camera pose for this frame. */
    public record CameraPose(Vec3 position, float yaw, float pitch) {
    }
}
