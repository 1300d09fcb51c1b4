// Stand-in for Fabric API's level render events: only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    /** Fired during the level pass, once entities are drawn. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class,
            callbacks -> context -> {
                for (CollectSubmits callback : callbacks) callback.collectSubmits(context);
            });

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
