/*
 * Chooses and starts a Controlify adapter at runtime by probing for the class files that mark each
 * API family, then supplies the snap-target search that both adapters share. init checks the 4.x
 * marker classes first and the 3.x ones second. It loads the matching adapter only by reflection,
 * so neither adapter's Controlify references are linked unless that family is present.
 * collectSnapTargets reads focus, station and scene state on every call and reports GUI-space
 * points through a SnapTargetConsumer, which each adapter turns into its own SnapPoint type.
 */
package com.galtaria.diegesis.fabric.compat;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.focus.FocusInput;
import com.galtaria.diegesis.impl.client.focus.FocusScreen;
import com.galtaria.diegesis.impl.client.focus.Projector;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;
import com.galtaria.diegesis.impl.client.scene.SceneInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Optional Controlify support without a compile-time dependency on either ScreenOp
 * major version. The adapter is selected only after its distinguishing classes are
 * found through the classloader that loaded this class.
 */
public final class ControlifyCompat {
    /**
     * Range sent with each flat inventory slot point, in GUI pixels; node points use the larger
     * NODE_SNAP_RANGE.
     */
    private static final int SLOT_SNAP_RANGE = 16;
    private static final int NODE_SNAP_RANGE = 18;

    private ControlifyCompat() {}

    public static void init() {
        ClassLoader loader = ControlifyCompat.class.getClassLoader();
        // All four 4.x marker classes must be found; a partial match falls through to the 3.x
        // check instead of loading an adapter whose references could not be linked.
        if (hasResource(loader,
                "dev/isxander/controlify/api/screenop/ScreenopEvents.class")
                && hasResource(loader,
                "dev/isxander/controlify/api/screenop/ScreenBehaviour.class")
                && hasResource(loader,
                "dev/isxander/controlify/api/screenop/VirtualMouseMode.class")
                && hasResource(loader,
                "dev/isxander/controlify/api/screenop/SnapPoint.class")) {
            invokeAdapter("4.x",
                    "com.galtaria.diegesis.fabric.compat.ControlifyV4Compat");
        } else if (hasResource(loader,
                "dev/isxander/controlify/screenop/ScreenProcessorFactory.class")
                && hasResource(loader,
                "dev/isxander/controlify/virtualmouse/VirtualMouseBehaviour.class")
                && hasResource(loader,
                "dev/isxander/controlify/api/vmousesnapping/ISnapBehaviour.class")
                && hasResource(loader,
                "dev/isxander/controlify/api/vmousesnapping/SnapPoint.class")) {
            invokeAdapter("3.x",
                    "com.galtaria.diegesis.fabric.compat.ControlifyV3Compat");
        } else {
            // Reached when neither full set of marker classes is present; nothing is registered,
            // so the focus screen gets no virtual-mouse or snap support.
            DiegesisMod.LOGGER.warn(
                    "Controlify detected with an unrecognized ScreenOp API; "
                            + "disabling Diegesis controller support.");
        }
    }

    private static boolean hasResource(ClassLoader loader, String path) {
        // Looks up the .class file as a resource rather than calling Class.forName, so probing
        // never loads or initialises a Controlify class; a null loader counts as absent.
        return loader != null && loader.getResource(path) != null;
    }

    private static void invokeAdapter(String apiFamily, String className) {
        try {
            // Class.forName uses this class's loader and initialises the adapter; a linkage
            // failure against a mismatched Controlify build surfaces as an Error, which is why
            // Throwable rather than Exception is caught.
            Class<?> adapter = Class.forName(className);
            // The static no-argument init is invoked with a null receiver; anything it throws
            // arrives wrapped in InvocationTargetException and is logged by the same catch.
            adapter.getMethod("init").invoke(null);
            DiegesisMod.LOGGER.debug(
                    "Initialized Controlify {} integration", apiFamily);
        } catch (Throwable t) {
            DiegesisMod.LOGGER.warn("Failed to initialize Controlify {} compatibility; disabling controller integration.", apiFamily, t);
        }
    }

    @FunctionalInterface
    public interface SnapTargetConsumer {
        /**
         * Receives a GUI-scaled x and y plus a snap range, which keeps this class free of either
         * Controlify SnapPoint type.
         */
        void accept(int x, int y, int range);
    }

    /**
     * Emits GUI-space snap points for the focused scene: shown inventory slots, projected
     * 3D inventory slots and the nodes a player can interact with.
     */
    public static void collectSnapTargets(SnapTargetConsumer consumer) {
        // Emits no points at all while the focus screen is covered or focus input is busy, so the
        // virtual mouse is not drawn to targets the player cannot use.
        if (FocusScreen.isCovered() || FocusInput.get().isBusy()) return;

        // Screen-space inventory slots (36); off-screen slots report a far negative centre.
        for (int i = 0; i < 36; i++) {
            if (!FocusScreen.isSlotShown(i)) continue;
            int[] c = FocusScreen.slotCenter(i);
            // Both coordinates must be above -1000: a centre of (-10000, 40) is dropped, while
            // (120, 40) is emitted.
            if (c[0] > -1000 && c[1] > -1000) consumer.accept(c[0], c[1], SLOT_SNAP_RANGE);
        }

        ClientStation station = FocusController.get().station();
        // Flat slots are still emitted without a station, scene or interactive focus; the 3D slots
        // and nodes below need all three.
        if (station == null || station.scene() == null
                || !FocusController.get().isInteractive()) return;
        var scene = station.scene();

        // 3D inventory slots (36): project the slot's world-space position to the screen.
        if (scene.inventoryLayout() != null) {
            for (int i = 0; i < 36; i++) {
                var m = scene.inventorySlot(i);
                if (m == null) continue;
                // Transforming the origin yields the translation of the slot's matrix, i.e. the
                // slot origin in station-local space, which toWorld then carries into world
                // coordinates.
                var pos = m.transformPosition(new Vector3f());
                var wp = station.toWorld(pos.x, pos.y, pos.z);

                Vector2f proj = Projector.toScreen(wp);
                // A null projection, or a point outside the scaled window, is skipped.
                if (proj == null || !isOnScreen(proj)) continue;

                consumer.accept(Math.round(proj.x), Math.round(proj.y), SLOT_SNAP_RANGE);
            }
        }

        // The carried stack is the one held on the cursor in the open container menu; it decides
        // which nodes qualify below.
        boolean carrying = Minecraft.getInstance().player != null
                && !Minecraft.getInstance().player.containerMenu.getCarried().isEmpty();

        // Node points: skip triggers and locked controls; while carrying an item, only nodes
        // that can accept it count.
        for (NodeInstance node : scene.nodes()) {
            if (!node.isVisible() || !node.isEnabled()) continue;
            if (node.definition().trigger()) continue;
            var nd = node.definition();
            if (FocusInput.isLockedControl(station, nd)) continue;
            if (carrying) {
                // With an item held, a node qualifies only if it is a slot, a drop zone or takes
                // items.
                if (nd.slot().isEmpty() && nd.dropZone().isEmpty()
                        && !nd.takesItems()) continue;
            } else {
                // Without an item, any single interactive trait qualifies, including a placed item
                // that has a pose.
                boolean real = nd.isInteractive() || nd.control().isPresent()
                        || nd.dropZone().isPresent() || nd.grabbable().isPresent()
                        || nd.strokes() || nd.slot().isPresent() || nd.output().isPresent()
                        || nd.takesItems() || (node.placed() != null && node.placed().pose() != null);
                if (!real) continue;
            }

            Box box = node.collider();
            Vec3 world;
            if (box != null) {
                // Centre of the collider in node-local space: from (0,0,0) to (1,2,1) gives
                // (0.5,1,0.5), which node.matrix() then carries into station space.
                Vector3f c = new Vector3f((box.from().x() + box.to().x()) * 0.5f,
                        (box.from().y() + box.to().y()) * 0.5f,
                        (box.from().z() + box.to().z()) * 0.5f);
                Vector3f lw = node.matrix().transformPosition(c);
                world = station.toWorld(lw.x, lw.y, lw.z);
            } else {
                // Nodes without a collider snap to their world position instead.
                world = node.worldPosition();
            }
            Vector2f proj = Projector.toScreen(world);
            if (proj == null || !isOnScreen(proj)) continue;

            consumer.accept(Math.round(proj.x), Math.round(proj.y), NODE_SNAP_RANGE);
        }
    }

    private static boolean isOnScreen(Vector2f pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getWindow() == null) return false;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Bounds are inclusive, so on a 480 by 270 GUI a point at x = 480 still counts.
        return pos.x >= 0f && pos.x <= w && pos.y >= 0f && pos.y <= h;
    }
}
