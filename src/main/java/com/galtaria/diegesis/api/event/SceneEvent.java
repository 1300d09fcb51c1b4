/*
 * The closed set of events a scene reports to a station's behavior. Each is a record naming the
 * node, target or control involved. Because the interface is sealed with an explicit permits list,
 * a pattern switch over SceneEvent can be exhaustive, and adding a record makes such switches
 * incomplete until they handle it.
 */
package com.galtaria.diegesis.api.event;

import org.joml.Vector3fc;

public sealed interface SceneEvent permits
        SceneEvent.Hover, SceneEvent.Click, SceneEvent.Stroke, SceneEvent.Grab, SceneEvent.Release,
        SceneEvent.Contact, SceneEvent.Pour, SceneEvent.InventoryDrawer, SceneEvent.Glance,
        SceneEvent.ControlMoved, SceneEvent.ButtonPressed {
    record Hover(String node) implements SceneEvent {}

    record Click(String node, int button) implements SceneEvent {}

    record Stroke(String node, Phase phase, int button, Vector3fc point) implements SceneEvent {
        /**
         * phase tells which step of a stroke the event reports, and point carries the scene
         * position at that step.
         */
        public enum Phase { HOVER, START, MOVE, END }
    }

    record Grab(String node) implements SceneEvent {}

    record Release(String node, String target) implements SceneEvent {}

    record Contact(String node, String other, boolean touching, float speed) implements SceneEvent {}

    record Pour(String node, String target, boolean pouring) implements SceneEvent {}

    // The inventory drawer opened or closed.
    record InventoryDrawer(boolean open) implements SceneEvent {}

    /**
     * A camera glance started or ended.
     */
    record Glance(String glance, boolean looking) implements SceneEvent {}

    /**
     * A control's value changed.
     */
    record ControlMoved(String control, float value) implements SceneEvent {}

    /**
     * A button control was pressed.
     */
    record ButtonPressed(String control) implements SceneEvent {}
}
