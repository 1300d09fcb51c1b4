package com.galtaria.handson_delight.client;

import org.junit.jupiter.api.Tag;

/** On Fabric, whose client loads scenes and draws the level through Fabric API. */
@Tag("fabric")
class BoardBookFabricTest extends BoardBookPlay {
    @Override
    String loader() {
        return "fabric";
    }
}
