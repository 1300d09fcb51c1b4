package com.galtaria.handson_delight.station;

import org.junit.jupiter.api.Tag;

@Tag("fabric")
class CookingStationsFabricTest extends CookingStationScenarios {
    @Override
    String loader() {
        return "fabric";
    }
}
