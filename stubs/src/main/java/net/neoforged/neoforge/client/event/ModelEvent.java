// Stand-in for NeoForge's ModelEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    /** Posted on the mod bus to name models to bake besides the block and item models. */
    public static class RegisterAdditional extends ModelEvent {
        /** Nothing bakes here, so the model is not kept. */
        public void register(ModelResourceLocation model) {
        }
    }

    /** Posted on the mod bus once models are baked, to change them by location. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
