package com.galtaria.handson_delight.neoforge;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galtaria.handson_delight.KitchenRecipes;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("neoforge")
class NeoForgeNetworkTest {
    /** The kitchen recipes have their channel on NeoForge too: a second registration of it is refused. */
    @Test
    void theKitchenRecipesHaveTheirChannel() {
        RegisterPayloadHandlersEvent event = new RegisterPayloadHandlersEvent();
        NeoForgeNetwork.register(event);
        assertThrows(IllegalArgumentException.class, () -> event.registrar("1")
                .playToClient(KitchenRecipes.Payload.TYPE, KitchenRecipes.Payload.CODEC, (payload, context) -> {}));
    }
}
